/*
 * Classifies how the activity was started by reading its launch intent: Default checks for the
 * Parse payload extra and for a data URI, and because the factory is a fun interface it can also
 * be given as a lambda.
 */
package launchstate

import android.app.Activity
import com.fendator.capacitor.plugin.parse.FendatorParse

/**
 * How the activity was launched. A Parse launch carries the Parse payload extra; a tabs launch
 * is one whose intent has a data URL.
 */
class LaunchState(val isParseLaunch: Boolean, val isTabsLaunch: Boolean)

fun interface LaunchStateFactory {
    fun create(activity: Activity): LaunchState

    /** Reads the intent that launched the activity. */
    object Default : LaunchStateFactory {
        override fun create(activity: Activity) = LaunchState(
            isParseLaunch = activity.intent.getStringExtra(FendatorParse.PARSE_DATA) != null,
            isTabsLaunch = activity.intent.data != null
        )
    }
}
