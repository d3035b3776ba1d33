/*
 * Opens a file in another app with ACTION_VIEW on a FileProvider URI, grants read access, and
 * reports NO_ACTIVITIES_FOUND instead of throwing when nothing handles the type.
 */
package viewintent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

class ViewIntentLauncherImpl(private val activity: Activity) : ViewIntentLauncher {
    override fun open(file: File, mimeType: String): ViewIntentLauncher.Result {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, mimeType)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Only ActivityNotFoundException is caught; any other failure propagates to the caller.
        return try {
            activity.startActivity(intent)
            ViewIntentLauncher.Result.SUCCESS
        } catch (e: ActivityNotFoundException) {
            ViewIntentLauncher.Result.NO_ACTIVITIES_FOUND
        }
    }
}
