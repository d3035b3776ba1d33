package app.activity

import android.view.View

object FullyDrawnReporterUtils {
    /**
     * Sets the [FullyDrawnReporterOwner] associated with the given `view`.
     */
    @JvmStatic
    fun setReporterOwner(view: View, fullyDrawnReporterOwner: FullyDrawnReporterOwner) {
        // A later call for the same view replaces the owner stored under this tag key.
        view.setTag(TagKeys.fullyDrawnReporterOwner, fullyDrawnReporterOwner)
    }
}
