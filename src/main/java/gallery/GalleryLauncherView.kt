/*
 * A presenter drives the gallery screen through this: showGallery hands over the items, the start
 * position and the image, download and share callbacks, and the other methods set the title, the
 * buttons and messages.
 */
package gallery

import androidx.annotation.StringRes
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem

/**
 * The gallery screen as the presenter drives it.
 */
interface GalleryLauncherView {
    fun showGallery(
        items: List<GalleryItem>,
        initialPosition: Int,
        showImageAt: (Int) -> Unit,
        onDownloadTapped: () -> Unit,
        onShareTapped: () -> Unit,
    )

    fun setTitle(title: String)

    fun setDownloadButtonVisible(isVisible: Boolean)

    fun setShareButtonVisible(isVisible: Boolean)

    fun showMessage(@StringRes messageId: Int)

    fun onDownloadFinished()
}
