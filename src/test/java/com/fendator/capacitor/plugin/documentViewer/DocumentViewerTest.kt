/*
 * Robolectric tests of the document viewer plugin's openUrl against a MockWebServer: in-app PDFs,
 * hand-off to external apps, repeated and failed opens, offline copies, the overlay's download,
 * share and close buttons, URL identification and DocumentFetcher. A viewer is counted as a
 * FrameLayout child of the content view, and the two ContentProvider classes take MediaStore's
 * authority so that saving can succeed or fail.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.view.children
import urlidentifier.UrlIdentifierFactory
import urlidentifier.UrlResolution.Document
import urlidentifier.UrlResolution.Error
import com.grace.gforce.android.dlp.R
import host.AppHost
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import documents.DocumentFetcher
import offline.DefaultOfflineResourceManager
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DocumentViewerTest {
    private val server = MockWebServer()
    /**
     * Lazy, so each test's activity is created on first use.
     */
    private val host by lazy { AppHost() }
    private val act get() = host.activity
    /**
     * A minimal one-page PDF, served as the response body and compared as text with the copies
     * written.
     */
    private val pdf = "%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj 2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
        "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 9 9]>>endobj trailer<</Root 1 0 R>>\n%%EOF"

    @After
    fun tearDown() = server.shutdown()

    fun url(path: String) = server.url(path).toString()

    fun open(path: String, download: Boolean = true, actions: Boolean = true) = host.call(
        "FendatorDocumentViewer", "openUrl",
        JSONObject().put("url", url(path)).put("allowDownload", download).put("showActions", actions)
    )

    /**
     * Each body is queued as one response, and responses are handed out in request order.
     */
    fun serve(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    fun content() = act.requireViewById<ViewGroup>(android.R.id.content).children

    fun viewers() = content().count { it is FrameLayout }

    fun click(text: Int) {
        val views = ArrayList<View>()
        // Buttons are found by content description, matched against the text of the string
        // resource.
        act.window.decorView.findViewsWithText(views, act.getString(text), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        // single fails the test unless exactly one view matches.
        views.single().performClick()
        host.settle()
    }

    @Test
    fun pdfWithDownloadShowsInAppFromSharedDocs() {
        val id = host.addListener("FendatorAnalytics", "analyticsEvent")
        serve(pdf)
        open("/a/doc.pdf")
        assertEquals(1, viewers())
        assertEquals(pdf, File(act.cacheDir, "shared_docs/doc.pdf").readText())
        assertEquals(View.VISIBLE, act.requireViewById<View>(R.id.image_overlay_tv_image_title).visibility)
        assertEquals("DOCUMENT_PREVIEWED" to url("/a/doc.pdf"), host.events(id).single().run { getString("event") to getString("resource") })
    }

    @Test
    fun pdfWithoutDownloadGoesToPdfAppOrInApp() {
        open("/b/doc.pdf", download = false)
        // Nothing is queued yet, so the request waits and the progress bar stays until serve and
        // settle.
        assertTrue(content().any { it is ProgressBar })
        serve(pdf)
        host.settle()
        assertFalse(content().any { it is ProgressBar })
        // Without download, the PDF first goes to an external viewer as ACTION_VIEW with
        // application/pdf.
        val intent = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "application/pdf", intent.action to intent.type)
        assertEquals(0, viewers())
        // checkActivities(true) makes startActivity throw when nothing resolves, so the next PDF
        // falls back to the in-app viewer.
        shadowOf(act.application).checkActivities(true)
        serve(pdf)
        open("/c/doc.pdf", download = false)
        assertEquals(1, viewers())
    }

    @Test
    fun sameUrlIgnoredWhileOpenAndRetriedAfterFailure() {
        // The 404 makes the first open show nothing. The second open fetches the queued PDF, and
        // the third, with that URL's viewer still open, sends no request.
        server.enqueue(MockResponse().setResponseCode(404))
        serve(pdf)
        open("/d/doc.pdf", actions = false)
        assertEquals(0, viewers())
        open("/d/doc.pdf", actions = false)
        open("/d/doc.pdf", actions = false)
        assertEquals(1, viewers())
        assertEquals(2, server.requestCount)
        // With showActions false, the overlay's title view is gone.
        assertEquals(View.GONE, act.requireViewById<View>(R.id.image_overlay_tv_image_title).visibility)
    }

    @Test
    fun offlineCopiesOpenWithoutNetwork() {
        // A plain copy and an encrypted copy are stored through the KV store's downloadResource,
        // keyed "false" and "true".
        for (secure in listOf(false, true)) {
            serve(pdf)
            host.call(
                "FendatorKVStore", "downloadResource", JSONObject().put("key", "$secure")
                    .put("value", url("/e/$secure.pdf")).put("download", true).put("secure", secure)
            )
        }
        // With the server down, both opens can only use the offline copies.
        server.shutdown()
        open("/e/false.pdf")
        open("/e/true.pdf")
        assertEquals(2, viewers())
        // The encrypted copy is decrypted into the cache as true.pdf before viewing.
        assertEquals(pdf, File(act.cacheDir, "true.pdf").readText())
    }

    @Test
    fun otherDocumentGoesToItsAppOrDialog() {
        serve("doc", "doc")
        open("/f/a.docx")
        val intent = shadowOf(act).nextStartedActivity
        val docx = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        // The .docx goes out with the Word MIME type that MimeTypeMap gives for its extension.
        assertEquals(Intent.ACTION_VIEW to docx, intent.action to intent.type)
        shadowOf(act.application).checkActivities(true)
        open("/f/b.docx")
        // Once no app resolves, the second document shows the NoOfficeViewerAppTitle dialog
        // instead.
        assertEquals(act.getString(R.string.NoOfficeViewerAppTitle), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun overlayDownloadsSharesAndCloses() {
        val id = host.addListener("FendatorAnalytics", "analyticsEvent")
        serve(pdf)
        open("/g/doc.pdf")
        // Full rejects every insert, so the first download shows the failure toast.
        Robolectric.setupContentProvider(Full::class.java, MediaStore.AUTHORITY)
        click(R.string.DownloadButtonTitle)
        assertEquals(act.getString(R.string.FileDownloadFailure), ShadowToast.getTextOfLatestToast())
        // Downloads accepts inserts and names the row URI after DISPLAY_NAME, so the download
        // writes into the stream registered next.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val saved = ByteArrayOutputStream()
        shadowOf(act.contentResolver).registerOutputStream(Uri.parse("content://media/external/downloads/doc.pdf"), saved)
        click(R.string.DownloadButtonTitle)
        assertEquals(act.getString(R.string.FileDownloadSuccess), ShadowToast.getTextOfLatestToast())
        assertEquals(pdf, saved.toString())
        // Only the successful download logged DOCUMENT_DOWNLOADED; the failed one added no event.
        assertEquals(listOf("DOCUMENT_PREVIEWED", "DOCUMENT_DOWNLOADED"), host.events(id).map { it.getString("event") })
        click(R.string.ShareButtonTitle)
        // The started activity is the chooser, and the ACTION_SEND intent is its EXTRA_INTENT.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("doc.pdf", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        click(R.string.CloseButtonTitle)
        assertEquals(0, viewers())
        serve(pdf)
        // After close, the same URL opens again instead of being ignored.
        open("/g/doc.pdf")
        assertEquals(1, viewers())
    }

    @Test
    fun urlIdentifierRules() {
        val identifier = UrlIdentifierFactory.create(act.bridge)
        // Blank URLs, other schemes and file URLs without an offline copy are errors, even with a
        // .pdf name.
        listOf("", " ", "ftp://h/a.pdf", "file:///a.pdf").forEach { assertTrue(identifier.identify(it, null) is Error) }
        // The extension match ignores case.
        assertEquals(Document.Pdf, identifier.identify("https://h/a.PDF", null))
        assertEquals(Document.Pdf, identifier.identify("http://h/a", "application/pdf"))
        // Only the last extension counts: a.pdf.txt with text/plain is Other.
        assertEquals(Document.Other("text/plain"), identifier.identify("https://h/a.pdf.txt", "text/plain"))
        val offline = "capacitor://localhost/o.pdf"
        // A file at the manager's local path is enough for hasLocalFile, which makes the non-http
        // URL valid.
        File(DefaultOfflineResourceManager.create(act.bridge).getLocalPath(offline)).apply { parentFile!!.mkdirs() }.writeText(pdf)
        assertEquals(Document.Pdf, identifier.identify(offline, null))
    }

    @Test
    fun fetcherFailuresAndFileName() = runBlocking {
        val client = OkHttpClient()
        server.enqueue(MockResponse().setBody("x").setHeader("Content-Disposition", "attachment; filename=\"r.pdf\""))
        serve("y")
        server.enqueue(MockResponse().setResponseCode(500))
        // The name comes from Content-Disposition when that header is present.
        assertEquals("r.pdf", DocumentFetcher.fetch(url("/h/a.pdf"), client)!!.fileName)
        val plain = DocumentFetcher.fetch(url("/h/b.pdf?v=1"), client)!!
        // Otherwise the name comes from the path, without the query.
        assertEquals("b.pdf" to "y", plain.fileName to String(plain.bytes))
        // A 500 response gives null.
        assertNull(DocumentFetcher.fetch(url("/h/c.pdf"), client))
        server.shutdown()
        // So does a refused connection after shutdown.
        assertNull(DocumentFetcher.fetch(url("/h/d.pdf"), client))
    }

    /** MediaStore's Downloads; a row's URI ends in its name. */
    open class Downloads : ContentProvider() {
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?) =
            Uri.withAppendedPath(uri, values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 1
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun getType(u: Uri): String? = null
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    }

    /** Downloads with no room: every insert fails. */
    class Full : Downloads() {
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    }
}
