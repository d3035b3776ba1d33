/*
 * Robolectric checks of the main activity through AppHost: plugin registration, the attached
 * WebView, the image loader, window insets, cookie flushing and the fully drawn reporter. The
 * Cookies shadow routes CookieManager.getInstance to a counting manager whose count is shared by
 * all tests, so the cookie test compares against a value read beforehand.
 */
package com.fendator.capacitor

import android.app.ActivityManager
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RoboCookieManager
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type
import app.activity.FullyDrawnReporter
import app.activity.FullyDrawnReporterOwner
import app.activity.FullyDrawnReporterUtils
import coil.Coil
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.podcast.view.MiniPlayerView
import com.fendator.capacitor.plugin.system.FendatorSystem
import com.grace.gforce.android.dlp.R
import host.AppHost
import okhttp3.OkHttpClient
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import webchrome.AppWebChromeClient
import webclient.AppWebViewClient

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "xxhdpi", shadows = [MainActivityTest.Cookies::class])
class MainActivityTest {
    private val host = AppHost()
    private val bridge get() = host.activity.bridge

    /**
     * Each listed name, prefixed with Fendator, must resolve to a plugin instance whose class has
     * that same name.
     */
    @Test
    fun startsWithPluginsBridgeAndImageLoader() {
        "Analytics Chirper DeepLink DocumentViewer FilePicker ImageGallery IntuneMsal KVStore Mail Parse Passcode Podcast System Tabs"
            .split(" ").map { "Fendator$it" }.forEach { assertEquals(it, bridge.getPlugin(it).instance.javaClass.simpleName) }
        assertTrue(bridge.webView.isAttachedToWindow)
        val loader = Coil.imageLoader(host.activity)
        val memoryClass = host.activity.getSystemService(ActivityManager::class.java)!!.memoryClass
        // The cache is 20% of the memory class in MiB; e.g. a memory class of 192 gives 0.2 * 192
        // * 1048576 = 40265318 bytes after truncation.
        assertEquals((0.2 * memoryClass * 1048576).toInt(), loader.memoryCache!!.maxSize)
        val decoders = loader.components.decoderFactories
        assertTrue(decoders.any { it is ImageDecoderDecoder.Factory } && decoders.any { it is SvgDecoder.Factory })
        // Calls the loader's getCallFactoryLazy getter by reflection and forces the lazy to reach
        // the OkHttpClient it built.
        val client = (loader.javaClass.getMethod("getCallFactoryLazy").invoke(loader) as Lazy<*>).value as OkHttpClient
        assertSame(App.instance.okHttpClient.connectionPool, client.connectionPool)
    }

    @Test
    fun insetsReachSystemPluginPaddingAndBarStyle() {
        val id = host.addListener("FendatorSystem", "windowInsetsChanged")
        // The first child of android.R.id.content is the root that receives the insets and the
        // padding.
        val root = host.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val bars = WindowCompat.getInsetsController(host.activity.window, root)
        // Both bars start dark, so the check after dispatch shows that the activity set them
        // light.
        bars.isAppearanceLightStatusBars = false
        bars.isAppearanceLightNavigationBars = false
        // Sends system bars of 6, 63, 9 and 84 px for left, top, right and bottom plus a 300 px
        // keyboard, then settles so the plugin's callbacks run.
        val dispatch = {
            ViewCompat.dispatchApplyWindowInsets(root, WindowInsetsCompat.Builder()
                .setInsets(Type.systemBars(), Insets.of(6, 63, 9, 84)).setInsets(Type.ime(), Insets.of(0, 0, 0, 300)).build())
            host.settle()
        }
        dispatch()
        // At xxhdpi the density is 3, so 63 px is 21 dp and 84 px is 28 dp.
        FendatorSystem.apply { assertEquals(listOf(3f, 21, 63, 28, 84), listOf(screenDensity, topInsetDp, topInsetPx, bottomInsetDp, bottomInsetPx)) }
        // The keyboard's 300 px, not the 84 px bar, becomes the bottom padding, and the top
        // padding stays 0.
        assertEquals(listOf(6, 0, 9, 300), root.run { listOf(paddingLeft, paddingTop, paddingRight, paddingBottom) })
        // Robolectric's WebView never gets a size, so the style is the fallback's.
        assertTrue(bars.isAppearanceLightStatusBars && bars.isAppearanceLightNavigationBars)
        // A mini player added at zero size changes what the next dispatch reports.
        val player = MiniPlayerView(host.activity).also { root.addView(it, 0, 0) }
        dispatch()
        // Once the player is in place, the second event reports a bottom inset of 0.
        assertEquals("""[{"topInset":21,"bottomInset":28}, {"topInset":21,"bottomInset":0}]""", host.events(id).toString())
        assertEquals(listOf(279, 279), listOf(player.layoutParams.height, (bridge.webView.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin))
    }

    @Test
    fun pauseFlushesCookiesAndStartsInstallClientsOnce() {
        val client = bridge.webViewClient
        val chrome = bridge.webView.webChromeClient
        assertTrue(client is AppWebViewClient && chrome is AppWebChromeClient)
        val flushed = Cookies.flushes
        host.controller.pause().stop().start()
        // Exactly one flush happens across the pause, stop and start cycle.
        assertEquals(flushed + 1, Cookies.flushes)
        // Getting the same client objects back after start shows they were installed only once.
        assertSame(client, bridge.webViewClient)
        assertSame(chrome, bridge.webView.webChromeClient)
    }

    @Test
    fun reporterOwnerIsTaggedAndRunPendingMarksFullyDrawn() {
        // Runnable::run executes at once, and with no reporters added, runPending alone marks the
        // owner fully drawn.
        val owner = object : FullyDrawnReporterOwner {
            override val fullyDrawnReporter = FullyDrawnReporter(Runnable::run) {}
        }
        FullyDrawnReporterUtils.setReporterOwner(bridge.webView, owner)
        assertSame(owner, bridge.webView.getTag(R.id.fully_drawn_reporter_owner))
        owner.fullyDrawnReporter.runPending()
        assertTrue(owner.fullyDrawnReporter.isFullyDrawn)
    }

    /** Robolectric's CookieManager.flush does nothing; this one counts. */
    @Implements(CookieManager::class)
    class Cookies {
        companion object {
            var flushes = 0
            private val manager = object : RoboCookieManager() { override fun flush() { flushes++ } }
            /**
             * A static getInstance marked Implementation makes Robolectric send every
             * CookieManager.getInstance call to this one manager.
             */
            @JvmStatic @Implementation fun getInstance(): CookieManager = manager
        }
    }
}
