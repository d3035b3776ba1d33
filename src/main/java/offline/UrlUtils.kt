package offline

import android.net.Uri

object UrlUtils {
    /** The extension of the last path segment of [url] as written, or "" when there is none. */
    fun getFileExtension(url: String): String =
        Uri.parse(url).lastPathSegment?.substringAfterLast('.', "") ?: ""
}
