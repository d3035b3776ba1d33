/*
 * Presents gallery items as pages of a ViewPager2 in a full-screen dialog, with an
 * ImageOverlayView on top that a GalleryOverlayViewModel drives. showGallery builds the dialog,
 * view model and pager on the UI thread and keeps the view model. The title, button visibility and
 * download-finished calls then become ImageOverlayEvents sent to that view model. Page changes go
 * back to the caller through showImageAt, and the overlay's back, download and share presses call
 * dismiss, onDownloadTapped and onShareTapped.
 */
package gallery

import android.app.Dialog
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import coil.load
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.overlay.GalleryOverlayViewModel
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import offline.OfflineResourceManager
import toast.Toaster

/**
 * Shows the items paged side by side in a full-screen dialog over [activity], with the image
 * overlay on top.
 */
class GalleryLauncher(
    private val activity: AppCompatActivity,
    private val offlineResourceManager: OfflineResourceManager,
) : GalleryLauncherView {

    /**
     * Set by the most recent showGallery, inside its UI-thread block; events sent before that
     * block has run are dropped, and a later gallery replaces the previous one.
     */
    private var viewModel: GalleryOverlayViewModel? = null

    override fun showGallery(
        items: List<GalleryItem>,
        initialPosition: Int,
        showImageAt: (Int) -> Unit,
        onDownloadTapped: () -> Unit,
        onShareTapped: () -> Unit,
    ) = activity.runOnUiThread {
        // runOnUiThread runs this block at once on the main thread, or posts it there from any
        // other thread. The fullscreen theme gives the dialog the whole screen with no title bar.
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        // The overlay's back press is bound to this dialog's dismiss, so back closes only this
        // gallery.
        val overlayViewModel = GalleryOverlayViewModel.create(
            onBackPressed = dialog::dismiss,
            onDownloadPressed = onDownloadTapped,
            onSharePressed = onShareTapped,
        )
        viewModel = overlayViewModel
        val pager = ViewPager2(activity).apply {
            // The adapter has to come before setCurrentItem, which ViewPager2 ignores while there
            // is no adapter or no items; with 3 items, an initialPosition of 10 is clamped to 2.
            adapter = ImageAdapter(items)
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                // Called on the main thread for each newly selected page, so showImageAt runs
                // there as well.
                override fun onPageSelected(position: Int) = showImageAt(position)
            })
            // With the callback in place, a start past the first page is reported here; the first
            // page is reported once the pager is first laid out.
            setCurrentItem(initialPosition, false)
        }
        val content = FrameLayout(activity).apply {
            addView(pager, MATCH_PARENT, MATCH_PARENT)
            // Added after the pager, so the overlay lies above it and receives touches first.
            addView(ImageOverlayView.create(overlayViewModel, activity), MATCH_PARENT, MATCH_PARENT)
        }
        dialog.setContentView(content)
        dialog.show()
    }

    override fun setTitle(title: String) = send(ImageOverlayEvent.TitleChanged(title))

    override fun setDownloadButtonVisible(isVisible: Boolean) =
        send(ImageOverlayEvent.DownloadVisibilityChanged(isVisible))

    override fun setShareButtonVisible(isVisible: Boolean) =
        send(ImageOverlayEvent.ShareVisibilityChanged(isVisible))

    /**
     * Bypasses the view model; the string resource is resolved here and shown with Toaster.
     */
    override fun showMessage(messageId: Int) = Toaster.show(activity, activity.getString(messageId))

    /**
     * Tells the overlay that the download has finished, releasing its download control.
     */
    override fun onDownloadFinished() = send(ImageOverlayEvent.DownloadReleased)

    private fun send(event: ImageOverlayEvent) {
        viewModel?.onEvent(event)
    }

    /**
     * An inner class, so binding can reach the launcher's offlineResourceManager.
     */
    private inner class ImageAdapter(
        private val items: List<GalleryItem>,
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val imageView = ImageView(parent.context).apply {
                // ViewPager2 requires each page to fill it, so the item view has to use
                // MATCH_PARENT in both directions.
                layoutParams = RecyclerView.LayoutParams(MATCH_PARENT, MATCH_PARENT)
            }
            // ViewHolder is abstract, so each holder is an anonymous subclass that just wraps the
            // ImageView.
            return object : RecyclerView.ViewHolder(imageView) {}
        }

        /**
         * Coil loads whatever the item's source maps to for offlineResourceManager; a recycled
         * ImageView simply receives the new item's request.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as ImageView).load(items[position].source.toImageRequestData(offlineResourceManager))
        }
    }
}
