/*
 * Loads an image with a Coil ImageLoader and hands the result to caller-supplied functions that
 * save or share its bitmap. Both download and share go through load, which fills the shared
 * request builder and enqueues it with a DownloadCallback target that forwards success or error to
 * the given lambdas. Only drawables that are BitmapDrawable get saved or shared.
 */
package app.imagesave

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import coil.ImageLoader
import coil.request.ImageRequest
import coil.target.Target
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import offline.OfflineResourceManager

class ImageSaver(
    private val imageLoader: ImageLoader,
    private val imageRequestBuilder: ImageRequest.Builder,
    private val offlineResourceManager: OfflineResourceManager,
    private val saveBitmapInContext: (bitmap: Bitmap) -> Uri?,
    private val shareBitmapInContext: (bitmap: Bitmap) -> Unit
) {

    fun download(imageSource: ImageSource, onDownloadFinished: (Boolean) -> Unit) {
        load(
            imageSource = imageSource,
            onSuccess = { save(it, onDownloadFinished) },
            onError = { onDownloadFinished(false) }
        )
    }

    fun load(imageSource: ImageSource, onSuccess: (Drawable) -> Unit, onError: () -> Unit) {
        // The builder is held as a single instance, so each call sets both data and target again
        // before building.
        val imageRequest = imageRequestBuilder
            .data(imageSource.toImageRequestData(offlineResourceManager))
            .target(DownloadCallback(onSuccess, onError))
            .build()
        imageLoader.enqueue(imageRequest)
    }

    fun share(imageSource: ImageSource) {
        load(
            imageSource = imageSource,
            onSuccess = ::shareBitmap,
            onError = {}
        )
    }

    fun shareBitmap(drawable: Drawable?) {
        ((drawable as? BitmapDrawable)?.bitmap)?.let { shareBitmapInContext(it) }
    }

    fun save(drawable: Drawable?, onSaveFinished: (Boolean) -> Unit) {

        // Every path through save calls onSaveFinished exactly once, with true only when the
        // drawable is a BitmapDrawable and saving returns a non-null Uri.
        if (drawable == null) {
            onSaveFinished(false)
            return
        }

        ((drawable as? BitmapDrawable)?.bitmap)?.let { bm ->
            onSaveFinished(saveBitmapInContext(bm) != null)
        } ?: onSaveFinished(false)
    }

    class DownloadCallback(
        private val onSuccessCallback: (Drawable) -> Unit,
        private val onErrorCallback: () -> Unit,
    ) : Target {
        override fun onSuccess(drawable: Drawable) {
            onSuccessCallback(drawable)
        }

        /**
         * The placeholder drawable passed at start is ignored.
         */
        override fun onStart(drawable: Drawable?) {}

        override fun onError(drawable: Drawable?) {
            onErrorCallback()
        }
    }
}
