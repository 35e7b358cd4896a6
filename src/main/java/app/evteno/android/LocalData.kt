package app.evteno.android

import org.json.JSONObject

/**
 * The Firebase token and the saved devices (qr -> name), kept in [preferences]. Until
 * MainActivity has assigned it, reads find nothing and writes are dropped.
 */
object LocalData {
    val token: String?
        get() = preferences?.getString("token", null)

    fun insertToken(token: String) {
        preferences?.edit()?.putString("token", token)?.apply()
    }

    /** Null while nothing has been saved. */
    fun readFromSP(): HashMap<String, String>? {
        val saved = JSONObject(preferences?.getString("devices", null) ?: return null)
        val map = HashMap<String, String>()
        saved.keys().forEach { qr -> map[qr] = saved.getString(qr) }
        return map
    }

    fun insertToSP(map: Map<String, String>) {
        preferences?.edit()?.putString("devices", JSONObject(map).toString())?.apply()
    }
}
