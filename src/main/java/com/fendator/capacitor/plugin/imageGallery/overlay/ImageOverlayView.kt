/*
 * Builds, entirely in code, a full-screen overlay for the image gallery. It has a translucent top
 * bar with a close button at the start and download and share buttons at the end, plus a
 * translucent, centred title strip pinned to the bottom. Each button click is forwarded as an
 * ImageOverlayEvent to the GalleryOverlayViewModel. The init block builds the views in a fixed
 * order. Then, if the context is a LifecycleOwner, it collects the view model's uiState to drive
 * button and title visibility, the title text, and the bar's height and top padding.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.grace.gforce.android.dlp.R
import com.microsoft.intune.mam.client.widget.MAMTextView
import kotlinx.coroutines.launch

/**
 * Lint is suppressed because the constructor requires the view model, so this view is created
 * through create or the constructor rather than inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ImageOverlayView
constructor(
    private val viewModel: GalleryOverlayViewModel,
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
        fun create(viewModel: GalleryOverlayViewModel, context: Context) =
            ImageOverlayView(viewModel, context)
    }

    // The top bar: setupContainer adds it to this view, and all three buttons are placed inside
    // it.
    private val container = ConstraintLayout(context)
    // Set by addDownloadButton and addShareButton, which init runs before the uiState collector
    // reads these fields.
    private lateinit var downloadButton: ImageButton
    private lateinit var shareButton: ImageButton
    private val titleView: TextView = MAMTextView(context)

    private fun addDownloadButton() {
        ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.DownloadButtonTitle)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
            )
            setImageResource(R.drawable.download_icon)
            setBackgroundColor(Color.TRANSPARENT)
            // Padding values in this class are raw pixels and are not scaled by density.
            setPadding(50, 0, 50, 0)
            setColorFilter(Color.WHITE)
            setOnClickListener { viewModel.onEvent(ImageOverlayEvent.DownloadClicked) }
            downloadButton = this
            container.addView(this)
            // Each button clones the container's current constraints, adds its own connections and
            // applies the set back. This keeps the constraints of buttons added earlier.
            ConstraintSet().apply {
                clone(container)
                connect(
                    downloadButton.id,
                    ConstraintSet.END,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.END
                )
                connect(
                    downloadButton.id,
                    ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID,
                    ConstraintSet.TOP
                )
                applyTo(container)
            }
        }
    }

    private fun addShareButton() {
        ImageButton(context).apply {
            id = generateViewId()
            contentDescription = context.getString(R.string.ShareButtonTitle)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.MATCH_PARENT,
            )
            setImageResource(R.drawable.share_icon)
            setColorFilter(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            setPadding(50, 0, 50, 0)
            setOnClickListener { viewModel.onEvent(ImageOverlayEvent.ShareClicked) }
            shareButton = this
            container.addView(this)
            ConstraintSet().apply {
                clone(container)
                connect(shareButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                // Place the share button next to the download button when there is one
                if (::downloadButton.isInitialized) {
                    connect(
                        shareButton.id,
                        ConstraintSet.END,
                        downloadButton.id,
                        ConstraintSet.START,
                        0
                    )
                } else {
                    connect(
                        shareButton.id,
                        ConstraintSet.END,
                        ConstraintSet.PARENT_ID,
                        ConstraintSet.END
                    )
                }
                applyTo(container)
            }
        }
    }

    private fun addCloseButton() {
        ImageButton(context).apply {
            id = generateViewId()
            setOnClickListener { viewModel.onEvent(ImageOverlayEvent.CloseClicked) }
            setImageResource(R.drawable.ic_baseline_close)
            setColorFilter(Color.WHITE)
            setBackgroundColor(Color.TRANSPARENT)
            contentDescription = context.getString(R.string.CloseButtonTitle)
            layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            container.addView(this)
            ConstraintSet().apply {
                clone(container)
                // Inside this apply the button is the receiver, so id is the new button's own
                // generated id.
                connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                applyTo(container)
            }
        }
    }

    private fun setupContainer() {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container.apply {
            id = generateViewId()
            // Height starts at 0 and is replaced by state.height when the collector in init runs.
            layoutParams =
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    0
                )
            setPadding(50, 0, 50, 0)
            // An alpha of 102 out of 255 gives black at 40% opacity behind the buttons.
            setBackgroundColor(Color.argb(102, 0, 0, 0))

            this@ImageOverlayView.addView(this)
        }
    }

    private fun setupTitle() {
        titleView.apply {
            // Uses a fixed resource id, unlike the generated ids of the buttons, so the title can
            // be looked up by that id.
            id = R.id.image_overlay_tv_image_title
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.argb(102, 0, 0, 0))
            setPadding(15, 3, 15, 60)
            textAlignment = TEXT_ALIGNMENT_CENTER
            layoutParams =
                LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT
                )

            // TextView has no addView, so inside apply this call resolves to ImageOverlayView. The
            // title is therefore added to the overlay itself, not to the top bar.
            addView(titleView)
            ConstraintSet().apply {
                clone(this@ImageOverlayView)
                connect(titleView.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(titleView.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                connect(titleView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                applyTo(this@ImageOverlayView)
            }
        }
    }

    init {
        setupContainer()
        setupTitle()
        addCloseButton()
        addDownloadButton()
        addShareButton()
        // If the context is not a LifecycleOwner, no state is ever applied. The buttons keep their
        // default visibility, the title stays empty and the bar keeps height 0.
        if (context is LifecycleOwner) {
            context.lifecycleScope.launch {
                // Collection is cancelled when the owner drops below STARTED and restarts when it
                // returns. Because uiState is a StateFlow, it re-emits its current value on each
                // restart, so the views are brought back in sync.
                context.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    viewModel.uiState.collect { state ->
                        downloadButton.visibility = if (state.downloadVisible) VISIBLE else GONE
                        shareButton.visibility = if (state.shareVisible) VISIBLE else GONE
                        titleView.visibility = if (state.titleVisible) VISIBLE else GONE
                        titleView.text = state.title
                        // The height is changed on the existing layout params in place, so
                        // requestLayout is needed for the change to take effect.
                        container.layoutParams.height = state.height
                        container.requestLayout()
                        // Only the top padding is replaced; the 50 px side padding from
                        // setupContainer is kept. For example, topPadding 66 with height 193
                        // leaves 127 px below the inset for the buttons.
                        container.setPadding(
                            container.paddingLeft,
                            state.topPadding,
                            container.paddingRight,
                            container.paddingBottom
                        )
                    }
                }
            }
        }
    }
}
