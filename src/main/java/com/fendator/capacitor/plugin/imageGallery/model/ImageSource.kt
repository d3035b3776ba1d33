/*
 * Describes where an image's data comes from and converts each case into something an image
 * request can load: the url string, a decrypted or plain local file, or decoded bytes.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import androidx.annotation.Keep
import files.DefaultFileCreator
import files.FileCreator
import java.util.Base64
import kotlinx.parcelize.Parcelize
import offline.OfflineResourceManager

sealed interface ImageSource: Parcelable {

    fun toImageRequestData(
        offlineResourceManager: OfflineResourceManager,
        fileCreator: FileCreator = DefaultFileCreator(),
    ): Any? = when(this) {
        is OnlineUrl -> url
        is LocalFile -> {
            // Encrypted files are decrypted through the offline manager, and plain ones become a
            // file object from the file creator.
            if (isEncrypted) {
                offlineResourceManager.getDecryptedData(path)
            } else {
                fileCreator.createFile(path)
            }
        }
        is Byte64 -> Base64.getDecoder().decode(data)
    }

    @Parcelize
    data class OnlineUrl(val url: String): ImageSource

    @Parcelize
    data class LocalFile(
        val path: String,
        val isEncrypted: Boolean,
    ): ImageSource

    @Keep
    @Parcelize
    data class Byte64(
        val data: String,
    ): ImageSource
}
