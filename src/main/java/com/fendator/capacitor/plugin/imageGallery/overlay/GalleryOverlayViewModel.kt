/*
 * Holds the state of the image overlay toolbar and turns UI events into calls to the three host
 * callbacks. The view sends every click and every visibility or title change through onEvent.
 * Clicks go straight to the callbacks. Visual changes are copied into an immutable
 * ImageOverlayState held in a StateFlow, which the view collects and renders.
 */
package com.fendator.capacitor.plugin.imageGallery.overlay

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fendator.capacitor.plugin.system.FendatorSystem
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import state.ImageOverlayState

class GalleryOverlayViewModel(
    private val onBackPressed: () -> Unit,
    private val onDownloadPressed: () -> Unit,
    private val onSharePressed: () -> Unit,
) : ViewModel() {

    companion object {
        fun create(
            onBackPressed: () -> Unit,
            onDownloadPressed: () -> Unit,
            onSharePressed: () -> Unit,
        ): GalleryOverlayViewModel =
            GalleryOverlayViewModel(
                onBackPressed,
                onDownloadPressed,
                onSharePressed,
            )
    }

    /**
     * Only updateInsets and onEvent write to this flow; uiState exposes it read-only, and each
     * update replaces the whole state with a copy.
     */
    private val mutableState = MutableStateFlow(ImageOverlayState())
    /**
     * Guards against repeated download callbacks: it is set on the first DownloadClicked and
     * cleared only by a DownloadReleased event.
     */
    private var downloadRequested = false
    val uiState = mutableState.asStateFlow()

    init {
        // Insets are read once, when the view model is constructed; this code does not re-read
        // later changes in FendatorSystem values.
        viewModelScope.launch {
            updateInsets()
        }
    }

    private fun updateInsets() {
        // Converts 46 to pixels with the screen density and rounds. For example, density 2.75
        // gives 126.5, which roundToInt rounds to 127. Height adds the top inset, so with a 66 px
        // inset the bar is 193 px tall and its content starts 66 px below the top.
        val minHeight = (46 * FendatorSystem.screenDensity).roundToInt()
        mutableState.update {
            it.copy(
                topPadding = FendatorSystem.topInsetPx,
                height = FendatorSystem.topInsetPx + minHeight,
            )
        }
    }

    fun onEvent(event: ImageOverlayEvent) {
        when (event) {
            ImageOverlayEvent.CloseClicked -> onBackPressed()
            ImageOverlayEvent.DownloadClicked -> {
                // Ignore further clicks until the pending download is released
                if (!downloadRequested) {
                    downloadRequested = true
                    onDownloadPressed()
                }
            }
            ImageOverlayEvent.ShareClicked -> onSharePressed()
            ImageOverlayEvent.DownloadReleased -> downloadRequested = false
            is ImageOverlayEvent.ShareVisibilityChanged -> mutableState.update {
                it.copy(shareVisible = event.visible)
            }
            is ImageOverlayEvent.DownloadVisibilityChanged -> mutableState.update {
                it.copy(downloadVisible = event.visible)
            }
            is ImageOverlayEvent.TitleChanged -> {
                mutableState.update {
                    // A title change also sets download visibility: a blank or empty title hides
                    // the download button. This overrides any earlier DownloadVisibilityChanged
                    // until the next such event.
                    it.copy(title = event.title, downloadVisible = event.title.isNotBlank())
                }
            }
            is ImageOverlayEvent.TitleVisibilityChanged -> {
                mutableState.update { it.copy(titleVisible = event.visible) }
            }
        }
    }
}
