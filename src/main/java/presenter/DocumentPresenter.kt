/*
 * Shows and hides one reused ProgressBar laid over the activity's content and centred by
 * FrameLayout gravity.
 */
package presenter

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

/** Shows a progress indicator centred over the activity's content. */
class DocumentPresenter(private val activity: Activity) : Presenter {
    private val progressBar = ProgressBar(activity)

    /**
     * Pair each call with hideProgress: the same view can't be added again while it still has a
     * parent.
     */
    override fun showProgress() {
        activity.addContentView(
            progressBar,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER)
        )
    }

    /**
     * Does nothing when the bar isn't attached.
     */
    override fun hideProgress() {
        (progressBar.parent as? ViewGroup)?.removeView(progressBar)
    }
}
