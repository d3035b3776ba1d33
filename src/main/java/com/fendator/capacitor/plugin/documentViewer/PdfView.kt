/*
 * Shows a PDF as a vertical stack of page bitmaps inside a ScrollView, laid over the activity's
 * content. create builds the view, show attaches the root and then calls onShown, load renders
 * pages into the stack, and hide detaches the root. pages and root are built once with the view,
 * so hiding and showing again reuses the same pages. Each call to load appends its pages to
 * whatever the stack already holds.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import files.DefaultFileCreator

/**
 * A full-screen view over the activity's content: the PDF's pages, one under the other, with the
 * overlay on top.
 */
class PdfView(
    private val activity: Activity,
    overlay: ImageOverlayView,
    private val onShown: () -> Unit,
) {
    companion object {
        fun create(activity: Activity, overlay: ImageOverlayView, onShown: () -> Unit) =
            PdfView(activity, overlay, onShown)
    }

    private val pages = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val root = FrameLayout(activity).apply {
        setBackgroundColor(Color.DKGRAY)
        // A ScrollView takes only one child, so every page goes into the single pages layout.
        addView(ScrollView(activity).apply { addView(pages) })
        // Added after the ScrollView, so the overlay draws above the pages and receives touches
        // first.
        addView(overlay)
    }

    /**
     * Must run on the main thread because it adds views; onShown runs in the same call, right
     * after the root is attached.
     */
    fun show() {
        activity.addContentView(
            root, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        onShown()
    }

    /**
     * Does nothing when the root isn't attached; root is kept, so show can attach it again later.
     */
    fun hide() {
        (root.parent as? ViewGroup)?.removeView(root)
    }

    /** Renders every page at screen width; a PDF that can't be rendered leaves the view blank. */
    fun load(source: DocumentViewerController.PdfSource) {
        // In-memory bytes go to a file in cacheDir, since PdfRenderer reads a file descriptor.
        val file = source.prepare(DefaultFileCreator(), activity.cacheDir)?.file ?: return
        try {
            // use closes the renderer, and the renderer in turn owns and closes the descriptor it
            // was given.
            PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
                val width = activity.resources.displayMetrics.widthPixels
                // PdfRenderer allows only one open page at a time, so each page is closed by use
                // before the next one opens.
                for (index in 0 until renderer.pageCount) {
                    // Each bitmap is screen width and keeps the page's aspect ratio: a 612×792
                    // page on a 1080 px screen gives 1080 × 792 / 612 = 1397.6, truncated to a
                    // 1080×1397 bitmap.
                    renderer.openPage(index).use { page ->
                        val bitmap = Bitmap.createBitmap(width, width * page.height / page.width, Bitmap.Config.ARGB_8888)
                        // render draws only what the page paints, so the white fill shows wherever
                        // the page paints nothing, instead of a transparent bitmap letting the
                        // dark gray background through.
                        bitmap.eraseColor(Color.WHITE)
                        // With a null clip and a null transform, the whole page is scaled to fill
                        // the bitmap.
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        pages.addView(ImageView(activity).apply { setImageBitmap(bitmap) })
                    }
                }
            }
        } catch (e: Exception) {
            // A failure at any page stops rendering there, and the pages already added stay in the
            // view.
            Log.e("PdfView", "Failed to render PDF", e)
        }
    }
}
