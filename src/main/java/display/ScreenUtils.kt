/*
 * Converts dp to pixels, rounding to the nearest whole pixel: 10 dp at density 2.625 is 26.25,
 * which becomes 26 px.
 */
package display

import android.content.Context
import kotlin.math.roundToInt

object ScreenUtils {
    /** [dp] in pixels at the context's display density. */
    fun dpToPx(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density).roundToInt()
}
