/*
 * Runs MainActivity under Robolectric against a MockWebServer whose base URL goes into the api.url
 * system property before each test, with LocalData reading the app's default-named shared
 * preferences. Each test seeds preferences and queues server replies before starting the activity.
 * It then reads the recorded requests in the order the activity sent them, since the server
 * replies and records strictly in sequence. Network work finishes on other threads, so await pumps
 * the main looper until the expected value shows up or five seconds pass.
 */
package app.evteno.android

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessaging
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance for every test method, so each test gets its own server and
     * request queue.
     */
    private val server = MockWebServer()

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // Points the top-level preferences that LocalData reads at the file the app uses by
        // default (package name plus _preferences, private mode); left unset, LocalData reads
        // nothing and drops writes.
        preferences = context.getSharedPreferences(context.packageName + "_preferences", 0)
        System.setProperty("api.url", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        System.clearProperty("api.url")
        server.shutdown()
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent gives it the
     * default launch intent.
     */
    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /** Runs the UI thread until a worker thread's result has reached it. */
    private fun <T> await(expected: T, actual: () -> T) {
        val end = System.currentTimeMillis() + 5000
        while (actual() != expected && System.currentTimeMillis() < end) {
            // Running the queued main-thread tasks lets results that worker threads posted reach
            // the views.
            shadowOf(RuntimeEnvironment.getApplication().mainLooper).idle()
            Thread.sleep(10)
        }
        // Repeats the comparison after the loop so a timeout fails with the last value seen.
        assertEquals(expected, actual())
    }

    private fun names(activity: MainActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // Reads only the rows that are laid out, in screen order.
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun opensWithSavedDevicesActionBarAndChannel() {
        LocalData.insertToSP(mapOf("x1" to "Desk", "x2" to "Lamp"))
        val activity = start()
        // Compared as a set because row order is not checked here.
        await(setOf("Desk", "Lamp")) { names(activity).toSet() }
        assertTrue(activity.supportActionBar!!.isShowing)
        val manager = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)))
    }

    @Test
    fun scannedDeviceIsListedAndRegistered() {
        LocalData.insertToken("t1")
        // The first queued reply answers the request sent on start and the second answers the
        // registration.
        server.enqueue(MockResponse().setBody("x1"))
        server.enqueue(MockResponse())
        val activity = start()
        // Takes the start-up request so the next one taken is the registration.
        server.takeRequest()
        activity.findViewById<Button>(R.id.addBtn).performClick()
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(ScannerActivity::class.java.name, scan.intent.component!!.className)
        // The scanner does not run here, so the test saves what a scan would have saved before
        // handing back the result.
        LocalData.insertToSP(mapOf("x1" to "Desk"))
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra("qr", "x1"))
        await(listOf("Desk")) { names(activity) }
        val register = server.takeRequest()
        assertEquals("/api/register.php", register.path)
        assertEquals("""{"qr":"x1","token":"t1"}""", register.body.readUtf8())
    }

    @Test
    fun checkReplyErrorClearsDevices() {
        LocalData.insertToken("t1")
        LocalData.insertToSP(mapOf("x1" to "Desk"))
        server.enqueue(MockResponse().setBody("error"))
        val activity = start()
        val check = server.takeRequest()
        assertEquals("/api/check.php", check.path)
        assertEquals("""{"qr":"","token":"t1"}""", check.body.readUtf8())
        // An error reply empties the list, and the saved map reads back empty rather than null, so
        // an empty object is stored rather than nothing.
        await(listOf()) { names(activity) }
        assertEquals(mapOf<String, String>(), LocalData.readFromSP())
    }

    @Test
    fun checkKeepsNamedDeviceAndSwipeRemovesIt() {
        LocalData.insertToken("t1")
        LocalData.insertToSP(mapOf("x1" to "Desk", "x2" to "Lamp"))
        // Only x2 is listed in the reply, so x1 drops out of both the rows and the saved map.
        server.enqueue(MockResponse().setBody("""["x2"]"""))
        server.enqueue(MockResponse())
        val activity = start()
        await(listOf("Lamp")) { names(activity) }
        assertEquals(mapOf("x2" to "Lamp"), LocalData.readFromSP())
        // A touch goes to the first swipe helper on the list.
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        // ItemTouchHelper keeps its callback in the private field mCallback and adds itself as an
        // item decoration, so reflection on decoration 0 reaches the callback.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback")
            .apply { isAccessible = true }.get(list.getItemDecorationAt(0)) as ItemTouchHelper.Callback
        // Calling onSwiped directly skips the touch gesture itself.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.LEFT)
        // Discards the start-up check request, which was never taken, so the next one is the
        // removal.
        server.takeRequest()
        val remove = server.takeRequest()
        assertEquals("/api/removeconn.php", remove.path)
        assertEquals("""{"qr":"x2","token":"t1"}""", remove.body.readUtf8())
        // Read without await, after the removal request has reached the server.
        assertEquals(mapOf<String, String>(), LocalData.readFromSP())
        assertEquals(listOf<String>(), names(activity))
    }

    @Test
    fun unreachableServerKeepsDevicesAndAppAlive() {
        val errors = LinkedBlockingQueue<Throwable>()
        // Records crashes on worker threads, which would not otherwise fail a test running on the
        // main thread.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors.add(e) }
        LocalData.insertToken("t1")
        LocalData.insertToSP(mapOf("x1" to "Desk"))
        // With the server closed, every connection the app makes fails.
        server.shutdown()
        // The image extra makes MainActivity start a preview, which is then built from that same
        // intent.
        val preview = shadowOf(start(Intent().putExtra("image", server.url("/a.png").toString()))).nextStartedActivity
        Robolectric.buildActivity(ImagePreview::class.java, preview).setup()
        // Gives worker threads up to two seconds to crash; null means none did.
        val error = errors.poll(2, TimeUnit.SECONDS)
        // Restores the default handler before asserting, so a failure does not leave the recorder
        // installed.
        Thread.setDefaultUncaughtExceptionHandler(null)
        assertNull(error)
        assertEquals(mapOf("x1" to "Desk"), LocalData.readFromSP())
    }

    @Test
    fun missingTokenIsFetchedAndStored() {
        start()
        // Preferences start with no token, so the activity must store the one FirebaseMessaging
        // reports; it is polled because it arrives later.
        await(FirebaseMessaging.getInstance().token.result) { LocalData.token }
    }

    @Test
    fun imageExtraOpensPreviewShowingIt() {
        val png = ByteArrayOutputStream()
        // A 7 by 5 image, so its size identifies the decoded bitmap.
        ImageIO.write(BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png)
        server.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        val url = server.url("/a.png").toString()
        val preview = shadowOf(start(Intent().putExtra("image", url))).nextStartedActivity
        assertEquals(url, preview.getStringExtra("url"))
        // ImagePreview's content view is its ImageView, the only child of android.R.id.content.
        val image = ImageView::class.java.cast(
            Robolectric.buildActivity(ImagePreview::class.java, preview).setup().get()
                .findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0)
        )
        // The drawable stays null until the worker thread posts the bitmap, so the safe calls
        // yield null until then.
        await(listOf(7, 5)) { (image.drawable as BitmapDrawable?)?.bitmap?.run { listOf(width, height) } }
    }
}
