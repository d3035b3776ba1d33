/*
 * Drives the real MainActivity under Robolectric the way a page script would, and records
 * everything the bridge answers. Construction first prepares global state: a WebView package, the
 * shared script list, a signing certificate and FileProvider's cache. It then sets the activity up
 * and settles. post feeds one message to the androidBridge interface, call adds settling and waits
 * for the reply carrying its callbackId, and replies re-parses every recorded fromNative script on
 * each read. RecordingWebView keeps those scripts in one static list, and NoPdfRenderer turns
 * every PDF into a document of zero pages.
 */
package host

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.fendator.capacitor.MainActivity
import com.getcapacitor.MessageHandler
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * The app's host under Robolectric: launches MainActivity through the manifest's App and talks to Capacitor's
 * bridge as the web layer does, keeping every message the bridge sends back.
 */
class AppHost(intent: Intent? = null) {
    /**
     * Only builds the controller; the activity runs through its lifecycle in setup(), which init
     * calls after the global state below is ready.
     */
    val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
    val activity: MainActivity
    /**
     * Numbers the callbackIds that post makes up (host0, host1, …); a message that brings its own
     * callbackId leaves the counter as it is.
     */
    private var nextCallbackId = 0

    init {
        // Gives Robolectric a current WebView package before setup() creates the activity and its
        // WebView.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "120.0.0.0" })
        // The list is static and shared by every host, so clearing it here keeps replies limited
        // to this host's scripts.
        RecordingWebView.scripts.clear()
        // An installed app always has its signing certificate; Robolectric's package has none until the host (or a test) gives it one.
        val app = RuntimeEnvironment.getApplication()
        // Fills signingInfo only when it is absent, so a certificate a test set beforehand is
        // kept; ApkContent.signature reads the first of these signers.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            if (signingInfo == null) signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(CERTIFICATE))) }
        }
        // FileProvider keeps the first app's roots in a static cache; each host's app has its own folders.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
        // setup() takes the activity through create, start and resume until it is visible, and
        // get() returns the activity.
        activity = controller.setup().get()
        // Settles 3000 ms of clock so startup work and the bridge's first messages have run before
        // any call is made.
        settle()
    }

    /** The messages the bridge sent to the web layer so far, in order. */
    val replies: List<JSONObject>
        get() = RecordingWebView.scripts.filter { it.startsWith(PREFIX) }
            .map { JSONObject(it.removePrefix(PREFIX).removeSuffix(")")) }

    /** Posts one message as the web layer does; a message without callbackId gets one. */
    fun post(message: JSONObject): String {
        // Changes the caller's object in place: type is set, and callbackId and options are added
        // only when they are missing.
        message.put("type", "message")
        if (!message.has("callbackId")) message.put("callbackId", "host${nextCallbackId++}")
        if (!message.has("options")) message.put("options", JSONObject())
        // Looks up the object the bridge registered as androidBridge on its WebView, which is the
        // entry point page scripts call, and passes it the message as a string.
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(message.toString())
        return message.getString("callbackId")
    }

    /** Calls a plugin method, lets the work settle, and gives back the bridge's answer to it (null when none). */
    fun call(pluginId: String, methodName: String, options: JSONObject = JSONObject()): JSONObject? {
        // The options given here replace the empty object that post would otherwise add.
        val id = post(JSONObject().put("pluginId", pluginId).put("methodName", methodName).put("options", options))
        settle()
        // A slow machine may need longer for the plugin thread and background work to answer.
        repeat(50) { replies.lastOrNull { it.optString("callbackId") == id }?.let { return it }; settle(100) }
        // Null when none of the 50 checks found a reply with the id; the last check comes after
        // 7900 ms of clock (3000 + 49 × 100). When several replies share the id, the latest one
        // wins.
        return null
    }

    /** Adds a JS listener; its events are the replies with the returned callbackId. */
    fun addListener(pluginId: String, eventName: String): String =
        post(JSONObject().put("pluginId", pluginId).put("methodName", "addListener")
            .put("options", JSONObject().put("eventName", eventName))).also { settle() }

    /** The data of every event that reached the listener [callbackId]. */
    fun events(callbackId: String): List<JSONObject> =
        replies.filter { it.optString("callbackId") == callbackId && it.has("data") }.map { it.getJSONObject("data") }

    /** Runs the main looper and lets background work finish, moving the clock on by [millis] in 50 ms steps. */
    fun settle(millis: Long = 3000) {
        // Runs millis / 50 steps and drops any remainder: 3000 gives 60 steps, 120 gives 2 (100
        // ms), and anything under 50 gives none, so only the final idle runs.
        repeat((millis / 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // The 5 ms of real sleep lets background threads progress between steps; the default
            // 60 steps sleep 300 ms in all.
            Thread.sleep(5)
        }
        // A last idle runs whatever the final step queued, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves a PNG of the activity's window. */
    fun screenshot(file: File) {
        val view = activity.window.decorView
        // createBitmap refuses a zero size, so a window that hasn't been laid out is drawn into a
        // 1×1 bitmap.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /**
         * Each bridge reply is a script such as window.Capacitor.fromNative({...}); replies strips
         * this prefix and the closing ")" and parses what is left as JSON.
         */
        private const val PREFIX = "window.Capacitor.fromNative("

        /** The host's own certificate bytes: the stand-in for the certificate an APK is signed with. */
        private val CERTIFICATE = "fendator host signing certificate".toByteArray()
    }
}

/** Robolectric's WebView shadow keeps only the last script; this one keeps them all. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        // Adds the script before delegating, so the list holds every script in the order it was
        // evaluated.
        scripts.add(script)
        // The super call keeps ShadowWebView's own handling of the script and its callback.
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Static, so shared by every WebView and every host; AppHost's init clears it.
         */
        val scripts = mutableListOf<String>()
    }
}

/** PdfRenderer's native code can't run under Robolectric: here every PDF is a document of no pages. */
@Implements(PdfRenderer::class)
class NoPdfRenderer {
    /**
     * Replaces the constructor, so no native document is ever opened from the descriptor.
     */
    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {}

    /**
     * Zero pages, so PdfView.load adds no page views and the view stays blank.
     */
    @Implementation
    protected fun getPageCount() = 0

    /**
     * Nothing was opened, so there is nothing to release.
     */
    @Implementation
    protected fun close() {}
}
