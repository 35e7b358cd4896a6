/*
 * Shows the saved devices in a list, adds new ones through ScannerActivity and keeps them in step
 * with a server. Devices live in LocalData as a map from qr code to name, and loadData rebuilds
 * the list from that map after every change. post sends register, check or removeconn requests on
 * worker threads, carrying the Firebase token and a qr code. Only the reply to check is read, and
 * it prunes or clears the saved map.
 */
package app.evteno.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Button
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.net.URL
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Top-level, so it outlives the activity; it stays null until the first onCreate assigns the
 * private preferences file named after the package.
 */
var preferences: SharedPreferences? = null

class MainActivity : AppCompatActivity() {
    /**
     * Stays null until LocalData or Firebase supplies one; scanned codes are registered and swiped
     * rows unsaved only once it is set.
     */
    var token: String? = null
    var recyclerview: RecyclerView? = null
    var swipeHelper: ItemTouchHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        preferences = getSharedPreferences(packageName + "_preferences", MODE_PRIVATE)

        // Must be registered during onCreate; a scan that ends with RESULT_OK and a "qr" extra
        // reloads the list and registers that code with the server.
        val startForResult =
            registerForActivityResult(
                ActivityResultContracts.StartActivityForResult()
            ) { result: ActivityResult ->
                if (result.resultCode == RESULT_OK) {
                    val intent = result.data
                    if (intent != null && token != null) {
                        val qr = intent.getStringExtra("qr")
                        if (qr != null) {
                            loadData()
                            post(PostTypes.register, qr, token!!)
                        }
                    }
                }
            }
        findViewById<Button>(R.id.addBtn).setOnClickListener {
            startForResult.launch(
                Intent(this, ScannerActivity::class.java)
            )
        }

        recyclerview = findViewById(R.id.recyclerView)
        if (recyclerview != null) {
            recyclerview!!.layoutManager = LinearLayoutManager(this)
        }

        loadData()

        // A saved token is used at once; otherwise Firebase fetches one asynchronously, and on
        // success it is stored for later launches.
        token = LocalData.token
        if (token == null) {
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task: Task<String?> ->
                    if (!task.isSuccessful) {
                        return@addOnCompleteListener
                    }
                    token = task.result
                    if (token != null) LocalData.insertToken(token as String)
                }
        }

        // Only a token saved before this launch gets a check; one fetched above arrives after this
        // line has already run.
        if (token != null) post(token = token!!, type = PostTypes.check)

        // An "image" extra in the launching intent opens ImagePreview with that value as "url",
        // the same step the messaging service takes.
        if (intent.extras != null) {
            val image = intent.extras!!.getString("image")
            if (image != null) {
                val intent = Intent(this, ImagePreview::class.java)
                intent.putExtra("url", image)
                startActivity(intent)
            }
        }

        createChannel()
    }

    /**
     * Wrapped in runOnUiThread because post calls it from its worker thread; each call builds a
     * fresh adapter from the saved map, each entry becoming Mac(mac = name, qr = qr).
     */
    fun loadData() {
        runOnUiThread {
            val list = ArrayList<Mac>()
            val savedMap = LocalData.readFromSP()
            savedMap?.forEach { (qr: String, name: String) ->
                list.add(Mac(mac = name, qr = qr))
            }
            val adapter = CustomAdapter(list)
            recyclerview?.adapter = adapter
            // The previous snapshot's helper would otherwise take the swipe first.
            swipeHelper?.attachToRecyclerView(null)
            val swipeToDeleteCallback =
                object : SwipeToDeleteCallback(this) {
                    override fun onSwiped(
                        viewHolder: RecyclerView.ViewHolder,
                        direction: Int
                    ) {
                        val adapterRec = recyclerview?.adapter as CustomAdapter
                        // The swiped row is looked up in this call's list; without a token nothing
                        // is posted or removed from storage, so the reload below brings the row
                        // back.
                        val qr = list[viewHolder.adapterPosition].qr
                        if (qr != null && token != null) {
                            post(PostTypes.removeconn, qr, token!!)
                            val map = LocalData.readFromSP()
                            map?.remove(qr)
                            if (map != null) {
                                LocalData.insertToSP(map)
                            }
                        }
                        adapterRec.removeAt(viewHolder.adapterPosition)
                        loadData()
                    }
                }
            val itemTouchHelper = ItemTouchHelper(swipeToDeleteCallback)
            itemTouchHelper.attachToRecyclerView(recyclerview)
            swipeHelper = itemTouchHelper
        }
    }

    /**
     * Each call starts its own thread. The URL is the "api.url" system property or the fixed
     * default, plus "/api/<type>.php", so check goes to /api/check.php and the enum names double
     * as file names. The body is always {"qr": qr, "token": token}, with empty strings by default.
     */
    fun post(type: PostTypes, qr: String = "", token: String = "") {
        val thread = Thread() {
            val client = OkHttpClient()
            val url = URL(
                System.getProperty("api.url", "https://service-api.example") + "/api/$type.php"
            )
            println("KKK " + "qr: " + qr)
            val group = ObjectMapper().createObjectNode()
            group.put("qr", qr)
            group.put("token", token)
            val jsonString = group.toString()

            val JSON = "application/json; charset=utf-8".toMediaType()

            val body: RequestBody = jsonString.toRequestBody(JSON)
            val request: Request = Request.Builder().url(url).post(body).build()
            // Offline or unreachable, the post is dropped and the saved devices stay as they are.
            val responseBody = try {
                val response = client.newCall(request).execute()
                response.body!!.string()
            } catch (e: IOException) {
                return@Thread
            }
            println("Response Body: $responseBody")
            // Only a check reply changes local data: the literal body "error" clears every saved
            // device, and any other body keeps just the entries whose qr appears in it.
            if (type == PostTypes.check) {
                val map = LocalData.readFromSP()
                if (responseBody == "error") {
                    if (map != null) {
                        map.clear()
                        LocalData.insertToSP(map)
                        loadData()
                    }
                } else if (map != null) {
                    // Drop saved devices the server no longer lists
                    map.entries.removeAll { each -> !responseBody.contains(each.key) }
                    LocalData.insertToSP(map)
                    loadData()
                }
            }
        }
        thread.start()
    }

    enum class PostTypes {
        register,
        check,
        removeconn
    }

    /**
     * Does nothing below API 26, which has no channels; the id from resources is the one the
     * messaging service posts under.
     */
    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                getString(R.string.default_notification_channel_id),
                getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(
                NOTIFICATION_SERVICE
            ) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }
}
