/*
 * Offers a file to other apps through an ACTION_SEND chooser, using a FileProvider URI with read
 * permission granted; the type defaults to PDF.
 */
package sharing

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class ShareLauncher(private val activity: Activity) {
    /** Offers [file] to other apps in a chooser, through the app's FileProvider. */
    fun share(file: File, mimeType: String = "application/pdf") {
        // getUriForFile throws unless a FileProvider with this authority lists a path that covers
        // the file.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(intent, null))
    }
}
