/*
 * Kinds of gallery item; GIF items get no download or share buttons.
 */
package com.fendator.capacitor.plugin.imageGallery.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
enum class GalleryItemType(private val label: String): Parcelable {
    IMAGE("image"),
    GIF_IMAGE("gif"),
}
