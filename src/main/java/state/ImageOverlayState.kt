package state

/**
 * Overlay settings; by default the title, download and share controls all show, with zero padding
 * and height.
 */
data class ImageOverlayState(
    val title: String = "",
    val downloadVisible: Boolean = true,
    val shareVisible: Boolean = true,
    val titleVisible: Boolean = true,
    val topPadding: Int = 0,
    val height: Int = 0,
)
