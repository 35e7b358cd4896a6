// Stand-in for Firebase Messaging, a push service that needs Google's servers: FirebaseMessaging,
// FirebaseMessagingService and RemoteMessage with the members the app calls. The push service
// itself is absent; a message or a new token is handed to the service as it would hand them.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    /** This install's token, made once per process. */
    val token: Task<String?>
        get() = Tasks.forResult(TOKEN)

    companion object {
        private val TOKEN = UUID.randomUUID().toString()

        fun getInstance() = FirebaseMessaging()
    }
}

open class FirebaseMessagingService : Service() {
    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}

class RemoteMessage(
    val from: String?,
    val notification: Notification?,
    val data: Map<String, String> = emptyMap()
) {
    class Notification(val title: String?, val body: String?)
}
