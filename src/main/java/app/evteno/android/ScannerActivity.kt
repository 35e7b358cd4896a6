/*
 * Scans a code with the back camera and, when it holds a matching device entry, saves it and
 * returns its qr code to the caller. The camera permission is requested first if missing, and the
 * scanner is built only once it is granted. Until then codeScanner stays uninitialised, which is
 * why the lifecycle methods check it before use.
 */
package app.evteno.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.budiyev.android.codescanner.AutoFocusMode
import com.budiyev.android.codescanner.CodeScanner
import com.budiyev.android.codescanner.CodeScannerView
import com.budiyev.android.codescanner.DecodeCallback
import com.budiyev.android.codescanner.ErrorCallback
import com.budiyev.android.codescanner.ScanMode
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class ScannerActivity: AppCompatActivity() {
    private lateinit var codeScanner: CodeScanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.add_device)
        // The reply comes back to onRequestPermissionsResult under request code 123.
        if(ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this,arrayOf(Manifest.permission.CAMERA),123)
        } else {
            startScanning()
        }
    }

    private fun startScanning() {
        val scannerView = findViewById<CodeScannerView>(R.id.scanner_view)
        codeScanner = CodeScanner(this, scannerView)
        codeScanner.camera = CodeScanner.CAMERA_BACK
        codeScanner.formats = CodeScanner.ALL_FORMATS
        codeScanner.autoFocusMode = AutoFocusMode.SAFE
        // SINGLE mode stops the preview after each decode, so tapping the view is what restarts it
        // after an unaccepted code.
        codeScanner.scanMode = ScanMode.SINGLE
        codeScanner.isAutoFocusEnabled = true
        codeScanner.isFlashEnabled = false
        codeScanner.decodeCallback = DecodeCallback {
            runOnUiThread {
                try {
                    // The scanned text is a bare list of members wrapped in braces here, so
                    // "a":"UA","q":"X1","n":"Car" becomes an object; a missing key makes getString
                    // throw JSONException.
                    val obj = JSONObject(
                        "{" + it.text + "}"
                    )
                    val car = obj.getString("a")
                    val qr = obj.getString("q")
                    val name = obj.getString("n")
                    // Only an "a" of "UA" is accepted: the name is stored under its qr, replacing
                    // any entry with the same qr, and the qr goes back as RESULT_OK; any other
                    // value leaves the activity open.
                    if (car == "UA") {
                        var map = LocalData.readFromSP()
                        if(map == null){
                            map = HashMap()
                        }
                        map[qr] = name
                        LocalData.insertToSP(map)
                        val returnIntent = Intent()
                        returnIntent.putExtra("qr",qr)
                        setResult(RESULT_OK, returnIntent)
                        finish()
                    }
                } catch (e: JSONException) {
                    // Codes that are not such members are ignored too, and the activity stays open.
                }
            }
        }
        codeScanner.errorCallback = ErrorCallback { runOnUiThread {  } }
        scannerView.setOnClickListener { codeScanner.startPreview() }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 123 matches the request made in onCreate; any other request code is left to the
        // superclass.
        if(requestCode == 123){
            // A cancelled request hands back no result and counts as refused.
            if(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                startScanning()
            } else {
                Toast.makeText(this,"Camera permission denied",Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the preview on returning to the screen, paired with releaseResources in
        // onPause, which frees the camera.
        if(::codeScanner.isInitialized) {
            codeScanner.startPreview()
        }
    }

    override fun onPause() {
        if(::codeScanner.isInitialized) {
            codeScanner.releaseResources()
        }
        super.onPause()
    }
}
