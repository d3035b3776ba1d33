/*
 * Shares a bitmap by compressing it in memory to full-quality JPEG, writing it as
 * cache/images/shared_image.jpg and handing that file to ShareLauncher with the image/jpeg type.
 */
package sharing

import android.app.Activity
import android.graphics.Bitmap
import files.DefaultFileCreator
import java.io.ByteArrayOutputStream
import java.io.File

class ImageSharer(private val activity: Activity) {
    /** Writes [bitmap] as a JPEG in the cache and offers it in a share chooser. */
    fun share(bitmap: Bitmap) {
        val bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        val file = DefaultFileCreator().write(bytes.toByteArray(), File(activity.cacheDir, "images"), "shared_image.jpg")
        ShareLauncher(activity).share(file, "image/jpeg")
    }
}
