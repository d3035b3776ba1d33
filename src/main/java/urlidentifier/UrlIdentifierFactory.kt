/*
 * Builds the default identifier over a new offline manager for the bridge, and maps a URL's
 * extension to a MIME type with Android's MimeTypeMap.
 */
package urlidentifier

import android.webkit.MimeTypeMap
import com.getcapacitor.Bridge
import offline.DefaultOfflineResourceManager
import offline.UrlUtils

object UrlIdentifierFactory {
    fun create(bridge: Bridge): UrlIdentifier = DefaultUrlIdentifier(DefaultOfflineResourceManager.create(bridge))

    /** The MIME type that the URL's extension stands for, or null. */
    fun mimeTypeOf(url: String): String? =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(UrlUtils.getFileExtension(url))
}
