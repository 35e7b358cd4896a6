/*
 * Calls MyFirebaseMessagingService's callbacks directly on a service built by Robolectric and
 * checks what they leave in LocalData, the notification manager and the application. A new token
 * ends up in preferences. A message with a notification part is posted on the default channel with
 * its title, body and icon, and its image entry opens ImagePreview with that address as url. A
 * data-only message posts nothing and starts nothing.
 */
package app.evteno.android

import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MyFirebaseMessagingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * setupService creates the service and runs onCreate before any callback is invoked.
     */
    private val service = Robolectric.setupService(MyFirebaseMessagingService::class.java)
    /**
     * The shadow keeps every notification posted during the test.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Test
    fun newTokenIsStored() {
        // Only this test reads LocalData, so only it points preferences at the app's file.
        preferences = app.getSharedPreferences(app.packageName + "_preferences", 0)
        service.onNewToken("t2")
        assertEquals("t2", LocalData.token)
    }

    @Test
    fun messageIsShownAndImageOpensPreview() {
        val notification = RemoteMessage.Notification("Door", "Someone rang")
        service.onMessageReceived(RemoteMessage("server", notification, mapOf("image" to "http://host/a.png")))
        // single() fails if no notification or more than one was posted.
        val shown = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.default_notification_channel_id), shown.channelId)
        assertEquals("Door", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Someone rang", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.noti_icon, shown.smallIcon.resId)
        // The preview start is recorded on the application's shadow.
        val preview = shadowOf(app).nextStartedActivity
        assertEquals(ImagePreview::class.java.name, preview.component!!.className)
        assertEquals("http://host/a.png", preview.getStringExtra("url"))
    }

    @Test
    fun dataOnlyMessageIsIgnored() {
        service.onMessageReceived(RemoteMessage("server", null, mapOf("image" to "http://host/a.png")))
        assertEquals(0, notifications.allNotifications.size)
        // Null means no activity was started.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
