/*
 * Classifies a URL for the document viewer as an error, a PDF or another document; the offline
 * manager admits non-http URLs that have a local copy.
 */
package urlidentifier

import offline.OfflineResourceManager
import offline.UrlUtils

fun interface UrlIdentifier {
    fun identify(url: String, mimeType: String?): UrlResolution
}

/**
 * A PDF by the given type or the URL's extension; an error for a blank URL or one that is neither
 * http(s) nor an offline copy; any other document otherwise.
 */
class DefaultUrlIdentifier(private val offlineResources: OfflineResourceManager) : UrlIdentifier {
    override fun identify(url: String, mimeType: String?): UrlResolution = when {
        url.isBlank() || !(url.startsWith("http://") || url.startsWith("https://") || offlineResources.hasLocalFile(url)) ->
            UrlResolution.Error("Invalid URL")
        mimeType == "application/pdf" || UrlUtils.getFileExtension(url).equals("pdf", ignoreCase = true) ->
            UrlResolution.Document.Pdf
        else -> UrlResolution.Document.Other(mimeType)
    }
}
