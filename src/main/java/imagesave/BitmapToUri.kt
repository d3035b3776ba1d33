/*
 * Publishes a bitmap to the shared images collection in three ordered steps: insert a row built
 * from a fresh PendingImageFile's media values, compress the JPEG into that row's output stream,
 * then set IS_PENDING to 0 on the row.
 */
package imagesave

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.contentValuesOf
import app.imagesave.PendingImageFile

/**
 * Saves [bitmap] as a JPEG in the shared images collection and gives its Uri, or null when the
 * entry can't be made.
 */
fun bitmapToUri(bitmap: Bitmap, activity: Activity): Uri? {
    val file = PendingImageFile()
    val resolver = activity.contentResolver
    val uri = resolver.insert(
        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
        contentValuesOf(*file.toMediaValues().toList().toTypedArray()),
    ) ?: return null
    file.compressJpeg(bitmap, resolver.openOutputStream(uri))
    resolver.update(uri, contentValuesOf(MediaStore.Images.Media.IS_PENDING to 0), null, null)
    return uri
}
