/*
 * Hosts the Capacitor bridge. It registers the plugins before the bridge is built, turns on
 * edge-to-edge drawing, and passes the current intent to the parse, tabs and deep-link plugins
 * from onNewIntent, onStart and onResume. On each start it installs the web clients once, allows
 * third-party cookies and sets a window insets listener. That listener publishes inset sizes to
 * FendatorSystem, sizes the mini player and the web view margin, and pads the root view. After
 * each insets pass, a PixelCopy sample of the rows under the system bars picks light or dark bar
 * icons.
 */
package com.fendator.capacitor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.lifecycleScope

import com.getcapacitor.BridgeActivity
import com.grace.gforce.android.dlp.R
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.fendator.capacitor.plugin.chirper.FendatorChirper
import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.fendator.capacitor.plugin.documentViewer.FendatorDocumentViewer
import com.fendator.capacitor.plugin.filePicker.FendatorFilePicker
import com.fendator.capacitor.plugin.imageGallery.FendatorImageGallery
import com.fendator.capacitor.plugin.intuneMsal.FendatorIntuneMsal
import com.fendator.capacitor.plugin.kvStore.FendatorKVStore
import com.fendator.capacitor.plugin.mail.FendatorMail
import com.fendator.capacitor.plugin.parse.FendatorParse
import com.fendator.capacitor.plugin.passcode.FendatorPasscode
import com.fendator.capacitor.plugin.podcast.FendatorPodcast
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.fendator.capacitor.plugin.system.getFendatorSystem
import com.fendator.capacitor.plugin.tabs.FendatorTabs

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.roundToInt
import contrast.ContrastInfo
import contrast.PixelSampler
import display.ScreenUtils
import parselookup.ParsePluginLookup
import coil.memory.MemoryCache
import webchrome.AppWebChromeClient
import launchstate.LaunchState
import launchstate.LaunchStateFactory
import webclient.AppWebViewClient
import deeplinklookup.DeepLinkPluginLookup
import tabslookup.TabsPluginLookup

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.children

class MainActivity : BridgeActivity() {

    /**
     * Guards installWebChromeClient. It is set once and never cleared, so the clients survive
     * later onStart calls unchanged.
     */
    private var webChromeInstalled = false
    private val launchState: LaunchState by lazy { LaunchStateFactory.Default.create(this) }
    /**
     * Lazy, because window and decorView are read only on first use from applyContrastStyle, once
     * the activity has a window.
     */
    private val insetsController: WindowInsetsControllerCompat by lazy {
        WindowCompat.getInsetsController(window, window.decorView)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The orientation is requested before super.onCreate, so the first layout is already
        // portrait.
        if (resources.getBoolean(R.bool.portrait_only)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Plugins must be registered before super.onCreate, because BridgeActivity builds the
        // bridge there from the registered classes.
        registerPlugin(FendatorAnalytics::class.java)
        registerPlugin(FendatorChirper::class.java)
        registerPlugin(FendatorDeepLink::class.java)
        registerPlugin(FendatorDocumentViewer::class.java)
        registerPlugin(FendatorFilePicker::class.java)
        registerPlugin(FendatorImageGallery::class.java)
        registerPlugin(FendatorIntuneMsal::class.java)
        registerPlugin(FendatorKVStore::class.java)
        registerPlugin(FendatorMail::class.java)
        registerPlugin(FendatorParse::class.java)
        registerPlugin(FendatorPasscode::class.java)
        registerPlugin(FendatorPodcast::class.java)
        registerPlugin(FendatorSystem::class.java)
        registerPlugin(FendatorTabs::class.java)

        super.onCreate(savedInstanceState)

        // Content draws under the system bars, and the insets listener below supplies the padding
        // and margins instead.
        WindowCompat.enableEdgeToEdge(window)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // For a parse launch, new intents go to the parse plugin here. Otherwise onResume, which
        // follows onNewIntent, delivers them.
        if (launchState.isParseLaunch) {
            ParsePluginLookup.find(bridge)?.handleNewIntent(intent)
        }
        // Tabs always get the new intent here. Unless isTabsLaunch is set, onResume passes the
        // same intent again.
        TabsPluginLookup.find(bridge)?.setPendingIntent(intent)
        // Stores the new intent so later getIntent reads in onResume and onStart see it
        // rather than the launch intent.
        setIntent(intent)
    }

    override fun onPause() {
        Log.v("MainActivity", "onPause")
        // Flushing writes cookies to persistent storage before the activity can be stopped or
        // killed.
        CookieManager.getInstance().flush()
        super.onPause()
    }

    override fun onResume() {
        Log.v("MainActivity", "onResume")
        // A new loader replaces Coil's singleton on every resume.
        initImageLoader()
        super.onResume()

        // Replay the current intent to the plugins unless the launch state says they already got it.
        if (!launchState.isParseLaunch) {
            ParsePluginLookup.find(bridge)?.handleNewIntent(intent)
        }
        if (!launchState.isTabsLaunch) {
            TabsPluginLookup.find(bridge)?.setPendingIntent(intent)
        }
    }

    override fun onStart() {
        super.onStart()

        installWebChromeClient()
        CookieManager.getInstance().setAcceptThirdPartyCookies(bridge.webView, true)
        // The view keeps a single insets listener, so reinstalling it on each start replaces the
        // previous one.
        installInsetsListener()
        // Because onNewIntent calls setIntent, this reads the latest intent rather than the launch
        // intent.
        DeepLinkPluginLookup.find(bridge)?.handleOnNewIntent(intent)
    }

    private fun installInsetsListener() {
        val content = findViewById<View>(android.R.id.content)
        // The content view's first child must be a ViewGroup, or these casts throw.
        val rootView = (content as ViewGroup).getChildAt(0) as ViewGroup
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { targetView, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
            val displayMetrics = resources.displayMetrics
            // Example: densityDpi 420 / 160 = 2.625, so a 63 px status bar becomes 24 dp.
            val density = displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT
            val topInsetDp = (systemInsets.top / density).roundToInt()
            val bottomInsetDp = (systemInsets.bottom / density).roundToInt()

            // These static fields are shared state. sampleWebViewContrast reads topInsetPx from
            // here, so it depends on this listener having run.
            FendatorSystem.screenDensity = density
            FendatorSystem.topInsetDp = topInsetDp
            FendatorSystem.topInsetPx = systemInsets.top
            FendatorSystem.bottomInsetDp = bottomInsetDp
            FendatorSystem.bottomInsetPx = systemInsets.bottom

            val miniPlayerView = rootView.children.filterIsInstance<MiniPlayerView>().firstOrNull()
            val fendatorSystem = bridge.getFendatorSystem()
            // With a mini player shown, the web content gets no bottom inset.
            fendatorSystem?.notifyWindowInsetsChanged(topInsetDp, if (miniPlayerView != null) 0 else bottomInsetDp)

            if (miniPlayerView != null) {
                // The height is 65 dp for the player plus the navigation bar in pixels, so the
                // player covers the bar area. At density 2.625 with a 63 px bar, that is about 171
                // + 63 = 234 px.
                val extraBottom = ScreenUtils.dpToPx(this, 65f) + systemInsets.bottom
                miniPlayerView.layoutParams?.let { lp ->
                    lp.height = extraBottom
                }
                // The margin is applied only when the web view sits in a CoordinatorLayout. It
                // keeps the web content above the mini player.
                val layoutParams = bridge.webView.layoutParams as? CoordinatorLayout.LayoutParams
                layoutParams?.bottomMargin = extraBottom
            }

            // Bar colours are re-sampled after every insets change. The coroutine is tied to the
            // activity lifecycle.
            lifecycleScope.launch {
                applyContrastStyle()
            }
            // Top padding is 0 because the web content receives the top inset itself. Bottom
            // padding is only the keyboard height, which is 0 when the keyboard is hidden.
            targetView.setPadding(systemInsets.left, 0, systemInsets.right, keyboardInsets.bottom)
            // Consuming the insets stops them from being dispatched again to child views.
            WindowInsetsCompat.CONSUMED
        }
    }

    private fun installWebChromeClient() {
        // onStart runs on every start, and the clients must be installed on the web view only
        // once.
        if (webChromeInstalled) return

        val webView = bridge.webView
        webView.webChromeClient = AppWebChromeClient(bridge)
        // The web view client is set through the bridge, not directly on the web view.
        bridge.setWebViewClient(AppWebViewClient(bridge))

        webChromeInstalled = true
    }

    private fun initImageLoader() {
        val loader = ImageLoader.Builder(this)
            .components(
                ComponentRegistry.Builder()
                    .add(ImageDecoderDecoder.Factory())
                    .add(SvgDecoder.Factory())
                    .build()
            )
            .memoryCache { createMemoryCache(this) }
            .okHttpClient((application as App).imageLoaderClient())
            .crossfade(true)
            .build()
        Coil.setImageLoader(loader)
    }

    private fun createMemoryCache(activity: MainActivity): MemoryCache {
        return MemoryCache.Builder(activity)
            .maxSizePercent(0.2)
            .build()
    }

    suspend fun applyContrastStyle() {
        val contrast = sampleWebViewContrast()
        // True means light bars, so the system draws dark icons over them.
        insetsController.isAppearanceLightStatusBars = contrast.topColorLight
        insetsController.isAppearanceLightNavigationBars = contrast.bottomColorLight
    }

    // Samples a one-pixel row at half the top inset and the web view's last row to pick light or dark bar icons.
    private suspend fun sampleWebViewContrast(): ContrastInfo {
        return try {
            val webView = bridge.webView
            // Before layout the web view has zero size, and there is nothing to sample.
            if (webView.width <= 0 || webView.height <= 0) {
                return ContrastInfo.fallback()
            }

            // Example: topInsetPx 63 gives row 31, the middle of the status bar. If insets have
            // not arrived yet, it is row 0.
            val topOffset = FendatorSystem.topInsetPx / 2
            // This is the web view's last row in its parent's coordinates, which PixelCopy reads
            // as window coordinates.
            val bottomOffset = webView.bottom - 1

            ContrastInfo(
                topColorLight = copyPixelRegion(
                    left = webView.left,
                    top = topOffset,
                    right = webView.right,
                    bottom = topOffset + 1
                ),
                bottomColorLight = copyPixelRegion(
                    left = webView.left,
                    top = bottomOffset,
                    right = webView.right,
                    bottom = bottomOffset + 1
                )
            )
        } catch (ex: Exception) {
            // Any failure while sampling falls back instead of reaching the insets listener's
            // coroutine.
            ContrastInfo.fallback()
        }
    }

    private suspend fun copyPixelRegion(
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ): Boolean = suspendCancellableCoroutine { cont ->
        val width = right - left
        val height = bottom - top
        // An empty rectangle resolves to false without any copy.
        if (width <= 0 || height <= 0) {
            // The cancellation handler does nothing because no bitmap has been allocated yet.
            cont.resume(false) { _, _, _ -> }
            return@suspendCancellableCoroutine
        }

        // One bitmap per request. finishPixelCopy recycles it on both the success and failure
        // paths.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // The callback runs on the main looper, which resumes the coroutine there.
        PixelCopy.request(
            window,
            Rect(left, top, right, bottom),
            bitmap,
            { result ->
                if (result != PixelCopy.SUCCESS) {
                    // A failed copy counts as a dark region.
                    finishPixelCopy(bitmap, cont, false)
                    return@request
                }
                val isLight = PixelSampler.isLight(bitmap)
                finishPixelCopy(bitmap, cont, isLight)
            },
            Handler(Looper.getMainLooper())
        )
    }

    private fun finishPixelCopy(bitmap: Bitmap, cont: CancellableContinuation<Boolean>, isLight: Boolean) {
        // Recycling happens only after PixelSampler has read the bitmap, because the success path
        // samples before it calls this.
        bitmap.recycle()
        // Resuming completes the suspended copyPixelRegion call with the sampled value.
        cont.resume(isLight) { _, _, _ -> }
    }
}
