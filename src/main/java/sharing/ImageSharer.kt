package sharing

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import androidx.core.content.FileProvider
import files.DefaultFileCreator
import java.io.ByteArrayOutputStream
import java.io.File

class ImageSharer(private val activity: Activity) {
    /**
     * Writes [bitmap] as a JPEG in the cache and offers it in a share chooser through the app's
     * FileProvider.
     */
    fun share(bitmap: Bitmap) {
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val file = DefaultFileCreator().write(
            bytes.toByteArray(),
            File(activity.cacheDir, "images"),
            "shared_image.jpg",
        )
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
