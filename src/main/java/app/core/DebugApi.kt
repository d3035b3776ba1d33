/*
 * Sends the app's debug lines to Logcat at one of two priorities.
 */
package app.core

import android.util.Log

/**
 * The app's debug log sink: each line goes to Logcat under the tag "DebugApi".
 */
class DebugApi {
    fun log(message: String, level: DebugLevel = DebugLevel.LOG) {
        // Only ERROR maps to Log.ERROR; LOG, the default, is written at INFO.
        Log.println(if (level == DebugLevel.ERROR) Log.ERROR else Log.INFO, "DebugApi", message)
    }
}

enum class DebugLevel { LOG, ERROR }
