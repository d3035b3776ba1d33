/*
 * Implements a Capacitor plugin that the web layer calls to control orientation, screenshot
 * blocking, phone dialing and status bar styling, and to read signing-key hashes and window
 * insets. The companion holds process-wide state: the logging switch and session number used by
 * logIntune, and the dp inset values that getWindowInsets returns, which nothing in this class
 * assigns. Screenshot blocking runs from setScreenshotsEnabled to the preference store and then to
 * applyScreenshotPreference, so the stored choice can be reapplied to an activity later. Dialing
 * tries ACTION_DIAL first and falls back to a launch intent for the same url.
 */
package com.fendator.capacitor.plugin.system

import preferences.PreferenceStore
import preferences.PreferenceStoreImpl
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.hash.Hashing
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.grace.gforce.android.dlp.R
import com.fendator.capacitor.MainActivity
import com.fendator.capacitor.plugin.FendatorPlugin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import intents.LaunchIntents
import java.security.NoSuchAlgorithmException
import java.util.Locale
import kotlin.math.abs
import kotlin.random.Random

@CapacitorPlugin(
    name = "FendatorSystem",
    permissions = [],
)
class FendatorSystem : FendatorPlugin() {

    companion object {
        var isIntuneLoggingEnabled = false
        /**
         * This is drawn once when the companion initializes, so every logIntune line in one
         * process carries the same number.
         */
        val sessionIdentifierForLogging = abs(Random.nextInt())
        var screenDensity = 1.0f
        var topInsetDp = 0
        var topInsetPx = 0
        var bottomInsetDp = 0
        var bottomInsetPx = 0

        /**
         * This is the key read from the call's data. PREF_DISABLE_SCREENSHOTS is the stored key,
         * and it holds the inverse of that value.
         */
        const val KEY_SCREENSHOT_ENABLED = "enable"
        const val PREF_DISABLE_SCREENSHOTS = "PREF_DISABLE_SCREENSHOTS"
        /**
         * Each call builds a new store wrapper over the context instead of reusing one.
         */
        fun getPreferences(context: Context): PreferenceStore {
            return PreferenceStoreImpl(context)
        }

        /**
         * Reads the flag on the calling thread, where unset means false and screenshots are
         * allowed. It then posts the window change to the UI thread, whichever thread calls it.
         */
        fun applyScreenshotPreference(activity: AppCompatActivity) {
            val disableScreenshots =
                getPreferences(activity).getBoolean(PREF_DISABLE_SCREENSHOTS, false)
            activity.runOnUiThread {
                applyScreenshotFlag(disableScreenshots, activity)
            }
        }

        private fun applyScreenshotFlag(
            disableScreenshots: Boolean,
            activity: AppCompatActivity
        ) {
            // FLAG_SECURE blocks screenshots of the window. Clearing it in the other branch lets a
            // later call turn them back on.
            if (disableScreenshots) {
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            } else {
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            }
        }
    }

    /**
     * This is set in load and is true only when the activity requested portrait orientation. Both
     * orientation methods do nothing but resolve when it is false.
     */
    var isPortraitDevice = false
    /**
     * This is lazy so the activity is read only on the first signature request.
     */
    private val apkContent by lazy {
        ApkContent.create(activity)
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The Main dispatcher runs
     * applyContrastStyle on the UI thread.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var statusBarUpdateJob: Job? = null

    private fun windowInsetsData(topInset: Int, bottomInset: Int): JSObject {
        val data = JSObject()
        data.put("topInset", topInset)
        data.put("bottomInset", bottomInset)
        return data
    }

    override fun load() {
        super.load()
        // This must run before forcePortrait or allowAnyOrientation, because both depend on this
        // value.
        isPortraitDevice = activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @PluginMethod
    fun forcePortrait(call: PluginCall) {
        if (isPortraitDevice) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        call.resolve()
    }

    @PluginMethod
    fun allowAnyOrientation(call: PluginCall) {
        if (isPortraitDevice) {
            // SENSOR lets the screen rotate with the device.
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        }
        call.resolve()
    }

    @PluginMethod
    fun disableScrolling(call: PluginCall) {
        // No-op on Android
        call.resolve()
    }

    @PluginMethod
    @Throws(NoSuchAlgorithmException::class)
    fun getWellKnownConfigOptions(call: PluginCall) {
        // Any failure rejects the call and returns, so no partial result is sent.
        val signature = try {
            apkContent.signature().toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            call.reject("Failed to retrieve signature")
            return
        }

        // Gives a colon-separated digest of the signing certificate bytes, uppercased below.
        // sha1Base64 encodes the same bytes a second way.
        val androidSigningKeySignature = Hashing.hashBytes(
            signature,
            separator = ":",
        )
        val androidSigningKeySha1 = Hashing.sha1Base64(signature)

        call.resolve(
            JSObject().put("androidSigningKeySignature", androidSigningKeySignature.uppercase(Locale.ROOT)).put(
                "androidSigningKeySha1",
                androidSigningKeySha1,
            ).put(
                "androidPackageName",
                activity.packageName,
            ),
        )
    }

    @PluginMethod
    fun logoutNotification(call: PluginCall) {
        call.resolve()
    }

    @PluginMethod
    fun getUserInterfaceIdiom(call: PluginCall) {
        // The idiom is "phone" when the portrait_only resource is true and "tablet" otherwise.
        val res = activity.resources
        call.resolve(
            JSObject().put(
                "idiom",
                if (res.getBoolean(R.bool.portrait_only)) "phone" else "tablet",
            ),
        )
    }

    @PluginMethod
    fun openTelephoneUrl(call: PluginCall) {
        // A missing or non-tel url is rejected. "completed" reports whether either intent started.
        val url = call.getString("url")
        if (url == null) {
            call.reject("Must provide a url to open")
            return
        }
        if (!url.startsWith("tel:")) {
            call.reject("Must provide a telephone url")
            return
        }
        val intentFired = fireDialerIntent(url)
        call.resolve(JSObject().put("completed", intentFired))
    }

    @PluginMethod
    fun relaunchWebView(call: PluginCall) {
        // No-op on Android
        call.resolve()
    }

    @PluginMethod
    fun enableIntuneLogging(call: PluginCall) {
        // A missing "enabled" turns logging off. The flag is static, so it affects every logIntune
        // call in the process.
        isIntuneLoggingEnabled = call.getBoolean("enabled") ?: false
        call.resolve()
    }

    @PluginMethod
    fun setScreenshotsEnabled(call: PluginCall) {
        // A missing key counts as false and stores disable = true, so a call without it blocks
        // screenshots.
        val enable = call.getBoolean(KEY_SCREENSHOT_ENABLED) ?: false
        val preferences = getPreferences(activity)
        preferences.putBoolean(PREF_DISABLE_SCREENSHOTS, !enable)
        applyScreenshotPreference(activity)
        call.resolve()
    }

    @PluginMethod
    fun getWindowInsets(call: PluginCall) {
        // Both values are 0 until something assigns the companion fields.
        call.resolve(windowInsetsData(topInsetDp, bottomInsetDp))
    }

    @PluginMethod
    fun updateStatusBarColor(call: PluginCall) {
        // Cancels any earlier retry series so repeated calls don't stack.
        statusBarUpdateJob?.cancel()
        statusBarUpdateJob = coroutineScope.launch {
            // The delays add up, so the style is reapplied about 100, 300, 800 and 1300 ms after
            // the call.
            val delays = listOf(100L, 200L, 500L, 500L)
            for (delayMs in delays) {
                delay(delayMs)
                if (isActive) {
                    (activity as MainActivity).applyContrastStyle()
                }
            }
        }
        call.resolve()
    }

    fun fireIntentFromActivity(intent: Intent?) {
        activity.startActivity(intent)
    }

    fun fireDialerIntent(url: String): Boolean {
        // Any exception from starting the dialer, such as no app handling it, goes to the
        // fallback.
        val dialerIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
        try {
            fireIntentFromActivity(dialerIntent)
            return true
        } catch (e: Exception) {
            return fireFallbackIntent(url)
        }
    }

    fun getLaunchIntentForPackage(url: String): Intent? {
        // The lookup may return null. A null intent or a failed start makes fireFallbackIntent
        // return false.
        val intent = LaunchIntents.forUrl(activity.packageManager, url)
        intent?.data = Uri.parse(url)
        return intent
    }

    fun fireFallbackIntent(url: String): Boolean {
        val fallbackIntent = getLaunchIntentForPackage(url)
        try {
            fireIntentFromActivity(fallbackIntent)
            return true
        } catch (e: Exception) {
            // intentionally left blank
        }
        return false
    }

    /**
     * Sends the given values as a windowInsetsChanged event but leaves the companion inset fields
     * unchanged.
     */
    fun notifyWindowInsetsChanged(top: Int, bottom: Int) {
        notifyListeners("windowInsetsChanged", windowInsetsData(top, bottom))
    }
}
