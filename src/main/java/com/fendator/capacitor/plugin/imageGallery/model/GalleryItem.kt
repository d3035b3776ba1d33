/*
 * Builds a parcelable gallery item from one JSON image entry, using its url to choose where the
 * image data comes from and whether it is a GIF. A missing width or height becomes 0, and a
 * missing title becomes empty.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import offline.OfflineResourceManager
import offline.UrlUtils
import org.json.JSONObject

@Parcelize
data class GalleryItem(
    val source: ImageSource,
    val width: Int,
    val height: Int,
    val type: GalleryItemType,
    val title: String,
): Parcelable {
    companion object {
        fun fromJson(imageObject: JSONObject, offlineResourceManager: OfflineResourceManager): GalleryItem {
            val imageUrl: String = imageObject.optString("url")
            // Order matters: a url with a local offline copy is read from disk even if it is an
            // online address, and only after that is a data URI or a plain url considered.
            val imageSource = when {
                // We need differentiate between offline and non-offline cached files
                // for decrypting file functionality
                offlineResourceManager.hasLocalFile(imageUrl) -> ImageSource.LocalFile(
                    path = offlineResourceManager.getLocalPath(imageUrl),
                    isEncrypted = offlineResourceManager.isEncrypted(imageUrl),
                )
                // Keeps the text after the first comma. With no comma, indexOf returns -1, so the
                // whole url is kept.
                imageUrl.lowercase().startsWith(prefix = "data:") -> ImageSource.Byte64(
                    data = imageUrl.substring(imageUrl.indexOf(',') + 1)
                )
                else -> ImageSource.OnlineUrl(
                    url = imageUrl,
                )
            }
            val imageType = when (UrlUtils.getFileExtension(imageUrl)) {
                "gif" -> GalleryItemType.GIF_IMAGE
                else -> GalleryItemType.IMAGE
            }
            return GalleryItem(
                source = imageSource,
                width = imageObject.optInt("width", 0),
                height = imageObject.optInt("height", 0),
                type = imageType,
                title = imageObject.optString("title", ""),
            )
        }
    }
}
