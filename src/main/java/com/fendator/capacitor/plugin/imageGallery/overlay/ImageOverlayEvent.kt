/*
 * The events an overlay view model receives. The objects report button presses, and
 * DownloadReleased is what GalleryLauncher sends once a download has finished. The data classes
 * set the title or show and hide the title, share and download controls.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

sealed interface ImageOverlayEvent {
    data object CloseClicked : ImageOverlayEvent
    data object DownloadClicked : ImageOverlayEvent
    data object ShareClicked : ImageOverlayEvent
    data object DownloadReleased : ImageOverlayEvent
    data class ShareVisibilityChanged(val visible: Boolean) : ImageOverlayEvent
    data class DownloadVisibilityChanged(val visible: Boolean) : ImageOverlayEvent
    data class TitleChanged(val title: String) : ImageOverlayEvent
    data class TitleVisibilityChanged(val visible: Boolean) : ImageOverlayEvent
}
