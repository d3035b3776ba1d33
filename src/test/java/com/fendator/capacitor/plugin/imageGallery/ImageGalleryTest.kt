/*
 * Drives the image gallery plugin through an AppHost bridge call under Robolectric, then inspects
 * the dialog it opens: the ViewPager2 page, the overlay title and which buttons are visible.
 * Images come either from a data URL built from a generated PNG or from a MockWebServer. The
 * server's dispatcher serves that PNG for any path ending in png and returns 404 for everything
 * else. It holds paths under /slow until the gate latch opens. After a click or page change the
 * host must be settled before reading state, because the helpers read only what is on screen at
 * that moment.
 */
package com.fendator.capacitor.plugin.imageGallery

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore.Images.Media
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItem
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType.GIF_IMAGE
import com.fendator.capacitor.plugin.imageGallery.model.GalleryItemType.IMAGE
import com.fendator.capacitor.plugin.imageGallery.model.ImageSource
import com.grace.gforce.android.dlp.R
import host.AppHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.runBlocking
import offline.DefaultOfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImageGalleryTest {
    /**
     * A real 8x8 ARGB bitmap compressed to PNG bytes, built on first use, so the gallery has
     * something it can decode.
     */
    private val png by lazy {
        ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
    private val dataUrl by lazy { "data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP) }
    /**
     * Holds responses for /slow paths until counted down; if five seconds pass first, await
     * returns false and that request gets 404 instead of the image.
     */
    private val gate = CountDownLatch(1)
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // MockWebServer calls this on its own threads, so waiting on the gate delays only that
            // one response and not the test thread.
            override fun dispatch(request: RecordedRequest) =
                if (request.path!!.endsWith("png") && (!request.path!!.startsWith("/slow") || gate.await(5, SECONDS))) MockResponse().setBody(Buffer().write(png)) else MockResponse().setResponseCode(404)
        }
    }
    private lateinit var host: AppHost
    private val dialog get() = ShadowDialog.getLatestDialog()
    /**
     * Relies on the dialog content's first child being a ViewGroup whose first child is the pager;
     * a layout change there breaks every state check.
     */
    private val pager get() = (dialog.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewPager2
    /**
     * The saved() entry expected for one stored image: MIME type, IS_PENDING 0 and the file's
     * first two bytes as printed by List.toString.
     */
    private val jpeg = "image/jpeg 0 [-1, -40]"
    /**
     * Captured when the test instance is built, so saved() can require every DATE_TAKEN to be no
     * earlier than the start of the test.
     */
    private val start = System.currentTimeMillis()

    @Before
    fun setUp() {
        // Registers FakeMediaProvider under the media authority, so the plugin's MediaStore
        // inserts and the queries in saved() reach a working provider.
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, "media")
        host = AppHost()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun url(path: String) = server.url(path).toString()

    /**
     * Returns only the success flag; the non-null assertion fails the test if the host gives no
     * reply at all.
     */
    private fun open(options: JSONObject) = host.call("FendatorImageGallery", "openGallery", options)!!.getBoolean("success")

    /**
     * Titles are t0, t1 and so on by position; a null index or flag is passed to JSONObject.put,
     * which removes the key, so the plugin sees that option as absent.
     */
    private fun open(vararg urls: String, index: Int? = null, download: Boolean? = null, share: Boolean? = null) = open(
        JSONObject().put("images", JSONArray(urls.mapIndexed { i, u -> JSONObject().put("url", u).put("title", "t$i") }))
            .put("displayIndex", index).put("downloadEnabled", download).put("shareEnabled", share),
    )

    /**
     * ViewGroup.findViewsWithText skips children that are not visible, so the list size is 0 for a
     * hidden or missing button and 1 for a shown one.
     */
    private fun shown(res: Int) = ArrayList<View>().also {
        dialog.window!!.decorView.findViewsWithText(it, host.activity.getString(res), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    }

    /**
     * Clicks the first match, then lets the host run queued work, so the click's effects are
     * visible when this returns.
     */
    private fun tap(res: Int) = shown(res)[0].performClick().also { host.settle() }

    /**
     * Jumps without smooth scrolling, so the page change completes within a single settle.
     */
    private fun page(i: Int) = pager.setCurrentItem(i, false).also { host.settle() }

    /**
     * Snapshot of [current page, overlay title, download button count, share button count] for one
     * compact equality check.
     */
    private fun state() = listOf(
        pager.currentItem, dialog.findViewById<TextView>(R.id.image_overlay_tv_image_title)!!.text.toString(),
        shown(R.string.DownloadButtonTitle).size, shown(R.string.ShareButtonTitle).size,
    )

    /**
     * The view holder exists only for pages the pager's inner RecyclerView has laid out; a null
     * drawable would mean the image never loaded.
     */
    private fun image(i: Int) = ((pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView as ImageView).drawable

    private fun toast(res: Int) = assertEquals(host.activity.getString(res), ShadowToast.getTextOfLatestToast())

    /**
     * One string per MediaStore image row, holding MIME type, IS_PENDING and the first two bytes
     * of the stored file; it also asserts that each DATE_TAKEN is at or after start.
     */
    private fun saved() = host.activity.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.MIME_TYPE, Media.IS_PENDING, Media.DATA, Media.DATE_TAKEN), null, null, null)!!
        .use { c -> List(c.count) { c.moveToNext(); "${c.getString(0)} ${c.getInt(1)} ${File(c.getString(2)).readBytes().take(2)}".also { assertTrue(c.getLong(3) >= start) } } }

    @Test
    fun showsImageAtIndexWithTitleAndButtons() {
        // The gif URL gets 404 from the dispatcher. With share on and download absent, both PNG
        // pages still show both buttons, while the gif page at index 2 shows neither.
        assertTrue(open(dataUrl, url("/b.png"), url("/c.gif"), index = 1, share = true))
        assertEquals(listOf(1, "t1", 1, 1), state())
        assertNotNull(image(1))
        page(0)
        assertEquals(listOf(0, "t0", 1, 1), state())
        assertNotNull(image(0))
        page(2)
        assertEquals(listOf(2, "t2", 0, 0), state())
    }

    @Test
    fun indexAndButtonRules() {
        // A negative displayIndex falls back to page 0, and with neither flag given no button
        // appears.
        open(dataUrl, dataUrl, index = -3)
        assertEquals(listOf(0, "t0", 0, 0), state())
        open(dataUrl, dataUrl, download = true, share = false)
        assertEquals(listOf(0, "t0", 1, 0), state())
    }

    @Test
    fun downloadSavesJpegOneAtATime() {
        // Page 0 stays blocked on the gate; page 1's jpg path always gets 404.
        open(url("/slow.png"), url("/x.jpg"), download = true)
        // This first click is not settled, so the tap below arrives while the first download is
        // still held. Afterwards exactly one image may be stored.
        shown(R.string.DownloadButtonTitle)[0].performClick()
        tap(R.string.DownloadButtonTitle)
        // Opening the gate lets the held response finish; the settle then runs the save and its
        // toast.
        gate.countDown()
        host.settle()
        toast(R.string.ImageDownloadSuccess)
        // The PNG source is stored as a single image/jpeg row despite the two taps.
        assertEquals(listOf(jpeg), saved())
        page(1)
        // The 404 page fails to download, shows the failure toast and adds no row.
        tap(R.string.DownloadButtonTitle)
        toast(R.string.ImageDownloadFailure)
        assertEquals(listOf(jpeg), saved())
    }

    @Test
    fun shareSendsImageAndCloseDismisses() {
        open(dataUrl, share = true)
        tap(R.string.ShareButtonTitle)
        // Sharing starts a chooser that wraps an ACTION_SEND, whose stream URI must be readable
        // through the content resolver.
        val chooser = shadowOf(host.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared content starts with the same two bytes as the saved image rows in
        // downloadSavesJpegOneAtATime.
        assertEquals(listOf<Byte>(-1, -40), host.activity.contentResolver.openInputStream(uri)!!.readBytes().take(2))
        tap(R.string.CloseButtonTitle)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun emptyOrMissingImagesResolveAndOpenNothing() {
        // An empty images array and a missing images key both reply success, and neither creates a
        // dialog.
        assertTrue(open(JSONObject().put("images", JSONArray())) && open(JSONObject()))
        assertNull(dialog)
    }

    @Test
    fun fromJsonSourceAndTypeRules() {
        val manager = DefaultOfflineResourceManager.create(host.activity.bridge)
        val copied = url("/o/p.png")
        // Downloads the URL into the offline manager first, so that fromJson finds a local copy
        // for it.
        val path = runBlocking { manager.download("k", copied, false, false, OkHttpClient()) }
        fun item(url: String) = GalleryItem.fromJson(JSONObject().put("url", url), manager)
        // A URL with a local copy resolves to LocalFile at the returned path; a URL without one
        // stays an OnlineUrl.
        assertEquals(ImageSource.LocalFile(path, false), item(copied).source)
        assertEquals(ImageSource.OnlineUrl(url("/n.png")), item(url("/n.png")).source)
        // The data: prefix matches regardless of case, and the source keeps only the text after
        // base64, as its payload.
        assertEquals(ImageSource.Byte64("AA=="), item("DaTa:image/png;base64,AA==").source)
        // GIF_IMAGE requires a lowercase .gif extension on the URL path, and a query string does
        // not hide it; an uppercase extension or a bare gif segment counts as a plain IMAGE.
        assertEquals(listOf(GIF_IMAGE, IMAGE, IMAGE, GIF_IMAGE), listOf("a.gif", "a.GIF", "gif", "a.gif?x=1").map { item("http://h/$it").type })
    }
}
