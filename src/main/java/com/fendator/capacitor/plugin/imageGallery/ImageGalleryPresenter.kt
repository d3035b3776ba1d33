/*
 * Turns parsed image entries into gallery items and drives a gallery view. It keeps the title and
 * button visibility in step with the shown image and routes download and share taps to an image
 * saver. The factory builds the view, the saver and an offline resource manager from the bridge's
 * activity. show must be called first, because its callbacks hold the selected index that later
 * taps act on.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Bridge
import com.grace.gforce.android.dlp.R
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import gallery.GalleryLauncher
import gallery.GalleryLauncherView
import app.imagesave.ImageSaver
import imagesave.bitmapToUri
import kotlin.math.max
import offline.DefaultOfflineResourceManager
import offline.OfflineResourceManager
import org.json.JSONObject
import coil.Coil
import coil.request.ImageRequest
import sharing.ImageSharer

class ImageGalleryPresenter(
    private val galleryLauncherView: GalleryLauncherView,
    private val imageDownloader: ImageSaver,
    private val offlineResourceManager: OfflineResourceManager,
) {
    /**
     * The message and the download-finished notice both run inside the saver's callback, so they
     * happen only when the saver reports a result.
     */
    fun download(imageSource: ImageSource) {
        imageDownloader.download(imageSource) { result ->
            galleryLauncherView.showMessage(
                if (result) {
                    R.string.ImageDownloadSuccess
                } else {
                    R.string.ImageDownloadFailure
                },
            )
            galleryLauncherView.onDownloadFinished()
        }
    }

    fun show(
        images: List<JSONObject>,
        displayIndex: Int?,
        downloadEnabled: Boolean?,
        shareEnabled: Boolean?,
    ) {
        val items = images.map { GalleryItem.fromJson(it, offlineResourceManager) }
        // A null or negative index becomes 0: null gives max(0, -1) = 0, -2 gives 0, and 3 stays
        // 3.
        var currentIndex = max(0, displayIndex ?: -1)
        val isShareButtonEnabled = shareEnabled ?: false
        // Enabling share also shows the download button: share = true with download = null gives
        // true.
        val isDownloadButtonEnabled = (downloadEnabled ?: false) || isShareButtonEnabled
        // currentIndex is shared by all three callbacks. showImageAt updates it and sets the title
        // and buttons, hiding both buttons for GIF items, and the tap handlers act on the item it
        // points to.
        galleryLauncherView.showGallery(
            items,
            initialPosition = currentIndex,
            showImageAt = { selectedIndex ->
                currentIndex = selectedIndex
                val selectedItem = items[selectedIndex]
                galleryLauncherView.setTitle(selectedItem.title)
                galleryLauncherView.setDownloadButtonVisible(
                    isVisible = isDownloadButtonEnabled && selectedItem.type != GalleryItemType.GIF_IMAGE,
                )
                galleryLauncherView.setShareButtonVisible(
                    isVisible = isShareButtonEnabled && selectedItem.type != GalleryItemType.GIF_IMAGE,
                )
            },
            onDownloadTapped = {
                download(items[currentIndex].source)
            },
            onShareTapped = {
                imageDownloader.share(items[currentIndex].source)
            },
        )
    }

    companion object Factory {
        fun create(bridge: Bridge): ImageGalleryPresenter {
            val offlineResourceManager = DefaultOfflineResourceManager.create(bridge)
            val galleryLauncherView = GalleryLauncher(bridge.activity, offlineResourceManager)
            val imageSaver = ImageSaver(
                Coil.imageLoader(bridge.activity),
                ImageRequest.Builder(bridge.activity),
                offlineResourceManager,
                { bitmap ->
                    bitmapToUri(bitmap, bridge.activity)
                },
                ImageSharer(bridge.activity)::share,
            )
            return ImageGalleryPresenter(
                galleryLauncherView,
                imageSaver,
                DefaultOfflineResourceManager.create(bridge),
            )
        }
    }
}
