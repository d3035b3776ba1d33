/*
 * Tests the system plugin through AppHost calls, reading the activity's window, requested
 * orientation and started intents to check each effect. call returns the whole reply, data returns
 * its data object and error returns its error message. idle advances the main looper by a given
 * number of milliseconds. The status-bar test uses it to time, step by step, when the plugin sets
 * the light-status-bar flag again.
 */
package com.fendator.capacitor.plugin.system

import android.content.*
import android.content.pm.*
import android.net.Uri
import android.os.*
import android.view.*
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.core.graphics.Insets
import androidx.core.view.*
import com.fendator.capacitor.app.App
import host.AppHost
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FendatorSystemTest {
    private val h by lazy { AppHost() }
    private val a get() = h.activity
    private val tel = o("url", "tel:123")
    private fun o(k: String, v: Any) = JSONObject().put(k, v)
    private fun call(m: String, o: JSONObject = JSONObject()) = h.call("FendatorSystem", m, o)!!
    private fun data(m: String, o: JSONObject = JSONObject()) = call(m, o).getJSONObject("data")
    private fun error(m: String, o: JSONObject = JSONObject()) = call(m, o).getJSONObject("error").getString("message")
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun orientationOnPortraitOnlyPhone() {
        assertEquals("phone", data("getUserInterfaceIdiom").getString("idiom"))
        call("allowAnyOrientation")
        // On the default phone configuration, allowAnyOrientation requests SENSOR and
        // forcePortrait requests PORTRAIT.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, a.requestedOrientation)
        call("forcePortrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun orientationUntouchedOnTablet() {
        assertEquals("tablet", data("getUserInterfaceIdiom").getString("idiom"))
        call("allowAnyOrientation")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
    }

    @Test
    fun wellKnownConfigOptions() {
        val info = shadowOf(a.packageManager).getInternalMutablePackageInfo(a.packageName)
        // Without signing info the call fails with an error instead of returning data.
        info.signingInfo = null
        assertEquals("Failed to retrieve signature", error("getWellKnownConfigOptions"))
        // Arbitrary certificate bytes; the expected values are computed from them with the same
        // digests.
        val cert = byteArrayOf(1, 2, 3, -1)
        info.signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        val d = data("getWellKnownConfigOptions")
        val digest = { alg: String -> MessageDigest.getInstance(alg).digest(cert) }
        // SHA-256 as colon-separated uppercase hex pairs, while SHA-1 is standard Base64.
        assertEquals(digest("SHA-256").joinToString(":") { "%02X".format(it) }, d.getString("androidSigningKeySignature"))
        assertEquals(Base64.getEncoder().encodeToString(digest("SHA-1")), d.getString("androidSigningKeySha1"))
        assertEquals(a.packageName, d.getString("androidPackageName"))
    }

    @Test
    fun openTelephoneUrlDials() {
        assertTrue(data("openTelephoneUrl", tel).getBoolean("completed"))
        val i = shadowOf(a).nextStartedActivity
        // Dials with ACTION_DIAL and the original tel URI.
        assertEquals(Intent.ACTION_DIAL to Uri.parse("tel:123"), i.action to i.data)
    }

    @Test
    fun telephoneUrlChecksAndFallback() {
        assertEquals("Must provide a url to open", error("openTelephoneUrl"))
        // The scheme check is case-sensitive, so TEL: is rejected.
        assertEquals("Must provide a telephone url", error("openTelephoneUrl", o("url", "TEL:123")))
        // With activity checking on, starting an intent that nothing resolves fails, so the dial
        // attempt reports completed false.
        shadowOf(a.application).checkActivities(true)
        assertFalse(data("openTelephoneUrl", tel).getBoolean("completed"))
        val app = ComponentName("com.phone", "com.phone.A")
        val pm = shadowOf(a.packageManager)
        pm.addActivityIfNotPresent(app)
        // Robolectric matches explicit intents to filters too
        for (f in listOf(IntentFilter(Intent.ACTION_MAIN), IntentFilter(Intent.ACTION_VIEW).apply { addAction(Intent.ACTION_MAIN); addDataScheme("tel") }))
            pm.addIntentFilterForActivity(app, f.apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        assertTrue(data("openTelephoneUrl", tel).getBoolean("completed"))
        val i = shadowOf(a).nextStartedActivity
        // Once a launcher activity accepting tel VIEW intents exists, the plugin starts it
        // explicitly with the tel data.
        assertEquals(app to Uri.parse("tel:123"), i.component to i.data)
    }

    @Test
    fun screenshotPreference() {
        val secure = { a.window.attributes.flags and FLAG_SECURE != 0 }
        // Disabling sets FLAG_SECURE, applyScreenshotPreference puts it back from the stored
        // preference after it was cleared, and enabling removes it.
        call("setScreenshotsEnabled", o("enable", false))
        assertTrue(secure())
        a.window.clearFlags(FLAG_SECURE)
        FendatorSystem.applyScreenshotPreference(a)
        assertTrue(secure())
        call("setScreenshotsEnabled", o("enable", true))
        assertFalse(secure())
    }

    @Test
    fun windowInsetsInDp() {
        val root = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The insets are given in pixels; at Robolectric's default density of 1, dp values equal
        // them.
        ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 48, 0, 24)).build())
        data("getWindowInsets").run { assertEquals(48 to 24, getInt("topInset") to getInt("bottomInset")) }
    }

    @Test
    fun statusBarRetriesAndNewerCallCancels() {
        val d = a.window.decorView
        val light = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        // Posts an updateStatusBarColor request and spins the main looper until its reply arrives.
        val post = {
            val id = h.post(o("pluginId", "FendatorSystem").put("methodName", "updateStatusBarColor"))
            while (h.replies.none { it.optString("callbackId") == id }) { idle(0); Thread.sleep(5) }
        }
        // When (ms) the contrast style sets again the flag the test clears.
        val fires = { ms: Int ->
            val t0 = SystemClock.uptimeMillis()
            var prev = false
            (1..ms / 10).mapNotNull {
                // Clearing the flag each 10 ms step makes every reapplication show up as a
                // false-to-true edge.
                d.systemUiVisibility = d.systemUiVisibility and light.inv()
                idle(10)
                val on = d.systemUiVisibility and light != 0
                (SystemClock.uptimeMillis() - t0).takeIf { on && !prev }.also { prev = on }
            }
        }
        // Exactly four reapplications are expected, near 100, 300, 800 and 1300 ms, each at most
        // 70 ms late.
        val ok = { t: List<Long> -> t.size == 4 && t.zip(listOf(100, 300, 800, 1300)).all { (x, e) -> x - e in 0..70 } }
        fires(500) // settles the first clear
        post()
        assertTrue(ok(fires(2000)))
        // The second request, 50 ms after the first, must cancel the first's schedule; otherwise
        // extra edges would push the count above four.
        post(); idle(50); post()
        assertTrue(ok(fires(2000)))
    }

    @Test
    fun intuneLoggingMasksSessionIds() {
        val api = App.instance.debugApi
        // Logging disabled drops the message; enabled, it gets a prefix with the session
        // identifier.
        call("enableIntuneLogging", o("enabled", false))
        api.logIntune("off")
        call("enableIntuneLogging", o("enabled", true))
        // sessionID values of 12 or more characters keep four characters at each end around three
        // stars; shorter ones become stars of the same length, and & ends a value.
        api.logIntune("a sessionID=abcd1234wxyz&b sessionID=abcdefghijk sessionID=abcdefghijklm")
        assertEquals(listOf("INTUNE_${FendatorSystem.sessionIdentifierForLogging}: " +
            "a sessionID=abcd***wxyz&b sessionID=*********** sessionID=abcd***jklm"),
            ShadowLog.getLogsForTag("DebugApi").map { it.msg }.filter { it.startsWith("INTUNE_") })
    }

    @Test
    fun noOpsResolve() {
        // These methods only have to resolve with success.
        for (m in listOf("disableScrolling", "logoutNotification", "relaunchWebView")) assertTrue(call(m).getBoolean("success"))
    }
}
