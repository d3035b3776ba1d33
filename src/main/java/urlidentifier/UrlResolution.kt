/*
 * Outcome of identifying a URL: a PDF, another document whose MIME type may be unknown, or an
 * error message.
 */
package urlidentifier

/** What a URL given to the document viewer turned out to be. */
sealed interface UrlResolution {
    sealed interface Document : UrlResolution {
        data object Pdf : Document
        data class Other(val mimeType: String?) : Document
    }

    data class Error(val message: String) : UrlResolution
}
