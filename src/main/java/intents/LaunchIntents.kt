/*
 * Turns a URL into the launch intent of whichever app would view it, so that app opens at its
 * start screen; the returned intent carries no URL.
 */
package intents

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object LaunchIntents {
    /** The launch intent of the app that views [url], or null when there is none. */
    fun forUrl(packageManager: PackageManager, url: String): Intent? {
        val viewer = packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0)
            ?: return null
        return packageManager.getLaunchIntentForPackage(viewer.activityInfo.packageName)
    }
}
