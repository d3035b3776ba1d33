/*
 * Keeps boolean flags behind an interface; the implementation uses the SharedPreferences file
 * named <package>_preferences, the same file that PreferenceManager's default preferences use.
 */
package preferences

import android.content.Context

/**
 * Boolean settings kept across launches.
 */
interface PreferenceStore {
    fun getBoolean(key: String, default: Boolean): Boolean

    fun putBoolean(key: String, value: Boolean)
}

/** Backed by the app's default SharedPreferences file. */
class PreferenceStoreImpl(context: Context) : PreferenceStore {
    private val preferences =
        context.getSharedPreferences("${context.packageName}_preferences", Context.MODE_PRIVATE)

    override fun getBoolean(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    override fun putBoolean(key: String, value: Boolean) {
        // apply writes to disk in the background without blocking the caller.
        preferences.edit().putBoolean(key, value).apply()
    }
}
