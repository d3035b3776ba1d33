/*
 * Decides whether a bitmap is light from the mean luminance of all its pixels.
 */
package contrast

import android.graphics.Bitmap
import android.graphics.Color

object PixelSampler {
    /** True when the average luminance of the bitmap's pixels is above one half. */
    fun isLight(bitmap: Bitmap): Boolean {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Luminance runs from 0 to 1. All white gives 1.0, which is light, and half black with
        // half white gives exactly 0.5, which counts as dark. An empty bitmap averages to NaN and
        // gives false.
        return pixels.map { Color.luminance(it) }.average() > 0.5
    }
}
