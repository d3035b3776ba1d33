/*
 * Takes one clock reading at construction and derives both the display name and the MediaStore
 * date columns from it, so they always agree. toMediaValues gives the columns for a new entry, and
 * compressJpeg writes a bitmap to the stream opened for that entry.
 */
package app.imagesave

import android.graphics.Bitmap
import android.provider.MediaStore
import util.Clock
import util.RelativePaths
import java.io.OutputStream
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

class PendingImageFile(
    timestampFormat: DateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()),
) {
    private val timestampMillis = Clock.currentTimeMillis()
    private val timestampText = timestampFormat.format(timestampMillis)
    val displayName = "IMG_$timestampText.jpg"

    fun toMediaValues(): Map<String, Any> {
        // DATE_TAKEN is stored in milliseconds and DATE_ADDED in seconds, so 5500 ms becomes 5.
        // IS_PENDING set to 1 keeps the entry hidden from other apps until the flag is cleared.
        return mapOf(
            MediaStore.Images.Media.MIME_TYPE to "image/jpeg",
            MediaStore.Images.Media.DATE_TAKEN to timestampMillis,
            MediaStore.Images.Media.DATE_ADDED to timestampMillis / 1000,
            MediaStore.Images.Media.RELATIVE_PATH to RelativePaths.relativePath(),
            MediaStore.Images.Media.IS_PENDING to 1,
            MediaStore.Images.Media.DISPLAY_NAME to displayName
        )
    }

    fun compressJpeg(bitmap: Bitmap, stream: OutputStream?) {
        // A null stream returns without writing anything or reporting an error.
        stream ?: return
        try {
            // Quality 100 is the highest JPEG setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            stream.close()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }
}
