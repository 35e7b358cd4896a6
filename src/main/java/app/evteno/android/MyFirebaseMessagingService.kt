/*
 * Handles Firebase Cloud Messaging callbacks: new tokens go straight to LocalData, and messages
 * that carry a notification payload are shown under the app's channel, with an optional image
 * opened in ImagePreview.
 */
package app.evteno.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

val TAG = "TAGGGGG"
class MyFirebaseMessagingService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        LocalData.insertToken(token)
    }
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.from)
        val notification= remoteMessage.notification
        if (notification != null) {
            val CHANNEL_ID = getString(R.string.default_notification_channel_id)
            val builder = NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.noti_icon)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true)
            val notificationManager: NotificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // Creates the channel here too, since a message can arrive before MainActivity has
            // registered it; repeating this with the same id is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel = NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(notificationChannel)
            }
            // The id is this service object's hash, so a later message handled by the same
            // instance replaces the earlier notification.
            notificationManager.notify(hashCode(), builder.build())
            // Messages with only data never reach this point; FLAG_ACTIVITY_NEW_TASK is needed
            // because a service has no task to start the preview in.
            if(remoteMessage.data["image"]!=null) {
                val intent = Intent(this, ImagePreview::class.java)
                intent.putExtra("url", remoteMessage.data["image"])
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            Log.d(TAG, "Message Notification Body: " + notification.body)
        }
    }
}
