/*
 * Runs ScannerActivity under Robolectric and passes decoded text straight to the decodeCallback of
 * the scanner held in its private codeScanner field. A code whose a value is UA saves its q to n
 * pair, returns q as the qr result and finishes the activity. Any other a value, or text in
 * another form, saves nothing and leaves the activity open. A refused camera permission ends in a
 * toast.
 */
package app.evteno.android

import android.Manifest
import android.app.Activity
import com.budiyev.android.codescanner.CodeScanner
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {
    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        // Points the top-level preferences that LocalData uses at the app's default-named file so
        // saved devices can be read back.
        preferences = context.getSharedPreferences(context.packageName + "_preferences", 0)
    }

    /** Opens the scanner with the camera allowed and hands it a code, as the camera would. */
    private fun scan(text: String): ScannerActivity {
        // Granting the permission first lets the activity skip its permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // codeScanner is private, so it is read by reflection.
        val scanner = ScannerActivity::class.java.getDeclaredField("codeScanner")
            .apply { isAccessible = true }.get(activity) as CodeScanner
        // Builds a QR result with no raw bytes or corner points, which is all the text path needs.
        scanner.decodeCallback!!.onDecoded(Result(text, null, null, BarcodeFormat.QR_CODE))
        return activity
    }

    @Test
    fun scanSavesDeviceAndHandsBackQr() {
        val activity = scan(""""a":"UA","q":"x1","n":"Desk"""")
        assertEquals(mapOf("x1" to "Desk"), LocalData.readFromSP())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("x1", shadowOf(activity).resultIntent.getStringExtra("qr"))
        assertTrue(activity.isFinishing)
        // The same qr scanned again replaces the saved name, because the map is keyed by qr.
        scan(""""a":"UA","q":"x1","n":"Lamp"""")
        assertEquals(mapOf("x1" to "Lamp"), LocalData.readFromSP())
    }

    @Test
    fun codeForAnotherAppIsIgnored() {
        val activity = scan(""""a":"XX","q":"x1","n":"Desk"""")
        // Null rather than empty, so nothing was ever written.
        assertNull(LocalData.readFromSP())
        assertFalse(activity.isFinishing)
        // Plain text that is not in the key form is ignored too.
        assertFalse(scan("https://example.com").isFinishing)
        assertNull(LocalData.readFromSP())
    }

    @Test
    fun refusedCameraShowsToast() {
        // Without a grant, the activity asks for the camera as it starts.
        val activity = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        assertEquals("Camera permission denied", ShadowToast.getTextOfLatestToast())
    }
}
