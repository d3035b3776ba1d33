/*
 * Copies a file into the MediaStore Downloads collection through the ContentResolver, reporting
 * success as a Boolean.
 */
package files

import android.content.ContentResolver
import android.content.ContentValues
import android.provider.MediaStore
import java.io.File

class FileSaver(private val contentResolver: ContentResolver) {
    /** Copies [file] into the shared Downloads collection; false when any step fails. */
    fun save(file: File, mime: String): Boolean = try {
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, file.name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            // IS_PENDING set to 1 hides the entry from other apps while it is written; the update
            // after the copy sets it to 0, which publishes the file.
            put(MediaStore.Downloads.IS_PENDING, 1)
        }
        // The !! turns a null insert, and on the next line a null stream, into an exception that
        // the catch returns as false.
        val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
        contentResolver.openOutputStream(uri)!!.use { output -> file.inputStream().use { it.copyTo(output) } }
        contentResolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
        true
    } catch (e: Exception) {
        false
    }
}
