package app.evteno.android

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/** Shows the image at the "url" extra, fetched on a new thread as MainActivity.post does. */
class ImagePreview : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val imageView = ImageView(this)
        setContentView(imageView)
        val url = intent.getStringExtra("url") ?: return
        Thread {
            val request = Request.Builder().url(url).build()
            try {
                OkHttpClient().newCall(request).execute().use { response ->
                    val bitmap = BitmapFactory.decodeStream(response.body!!.byteStream())
                    runOnUiThread { imageView.setImageBitmap(bitmap) }
                }
            } catch (e: IOException) {
                // Offline or unreachable, the preview stays empty.
            }
        }.start()
    }
}
