/*
 * Opens document URLs inside an Android activity. PDFs are shown in an in-app viewer with a
 * gallery overlay that offers close, share and download, while every other document type is
 * fetched and handed to an external app through a view intent. openUrl sorts the URL, builds the
 * overlay and the viewer for PDFs, and then runs openDocument in the overlay's coroutine scope.
 * openDocument loads an offline copy, decrypting it when needed, or fetches the file over HTTP.
 * currentSource keeps the shown document for later share and download calls, and the companion's
 * lastUrl is shared by all instances. internalPdfView and overlayViewModel are set only by the PDF
 * branch of openUrl, so the methods that use them must run after it.
 */
package com.fendator.capacitor.plugin.documentViewer

import android.app.Activity
import androidx.lifecycle.viewModelScope
import com.getcapacitor.Bridge
import com.grace.gforce.android.dlp.R
import com.microsoft.intune.mam.client.app.MAMAlertDialogBuilder
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.GalleryOverlayViewModel
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayEvent
import com.fendator.capacitor.plugin.imageGallery.overlay.ImageOverlayView
import sharing.ShareLauncher
import toast.Toaster
import files.FileSaver
import analytics.findAnalyticsProvider
import urlidentifier.UrlIdentifier
import urlidentifier.UrlIdentifierFactory
import urlidentifier.UrlResolution
import offline.OfflineResourceManager
import offline.DefaultOfflineResourceManager
import files.FileCreator
import files.DefaultFileCreator
import presenter.DocumentPresenter
import presenter.Presenter
import documents.DocumentFetcher
import okhttp3.OkHttpClient
import analytics.Analytics
import viewintent.ViewIntentLauncher
import viewintent.ViewIntentLauncherImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File

class DocumentViewerController(
    private val activity: Activity,
    private val fileCreator: FileCreator,
    private val httpClient: OkHttpClient,
    private val offlineResources: OfflineResourceManager,
    private val urlIdentifier: UrlIdentifier,
    private val intentLauncher: ViewIntentLauncher,
    private val analytics: Analytics
) {
    companion object {
        /** URL of the document being shown; keeps the same document from being opened twice. */
        var lastUrl: String = ""

        fun create(bridge: Bridge): DocumentViewerController =
            createController(bridge)

        /**
         * Builds every dependency from the bridge, and either default can be replaced by the
         * caller.
         */
        fun createController(
            bridge: Bridge,
            fileCreator: FileCreator = DefaultFileCreator(),
            viewIntentLauncher: ViewIntentLauncher = ViewIntentLauncherImpl(bridge.activity)
        ): DocumentViewerController {
            val activity = bridge.activity
            // The cast assumes the activity's application is App and fails otherwise.
            val client = (activity.application as App).okHttpClient
            val offlineResources = DefaultOfflineResourceManager.create(bridge, fileCreator)
            val urlIdentifier = UrlIdentifierFactory.create(bridge)
            // The analytics provider's presenter is passed as the Analytics dependency; it is
            // unrelated to the private presenter field, which only shows progress.
            val presenter = findAnalyticsProvider(bridge).presenter
            return DocumentViewerController(
                activity, fileCreator, client, offlineResources, urlIdentifier, viewIntentLauncher, presenter
            )
        }
    }

    /**
     * Files written for sharing, intent launches and device saves go into this cache subfolder,
     * which deleteSharedDocuments removes.
     */
    private fun getSharedDocsDir(): File = fileCreator.subDirectory(activity.cacheDir, "shared_docs")

    /**
     * Created on first use, which happens only when openDocument fetches with allowDownload false.
     */
    private val presenter: Presenter by lazy {
        DocumentPresenter(activity)
    }

    /**
     * Used only for URLs that already have an offline copy, and it shows the in-app viewer
     * whatever allowDownload is.
     */
    private fun loadDocument(url: String): ViewResult {
        val decryptedPath = offlineResources.getLocalPath(url)
        // The early returns leave the source before the assignment completes, so currentSource
        // keeps its previous value on failure.
        currentSource = if (offlineResources.isEncrypted(url)) {
            val bytes = offlineResources.getDecryptedData(decryptedPath)
                ?: return ViewResult.Error("Failed to load PDF")
            // The display name is the last path segment without "_encrypted", so
            // ".../report_encrypted.pdf" becomes "report.pdf".
            PdfSource.InMemory(bytes, decryptedPath.substringAfterLast('/').replace("_encrypted", ""))
        } else {
            val file = fileCreator.createFile(decryptedPath)
            if (!file.exists())
                return ViewResult.Error("Failed to load PDF")
            PdfSource.Local(file)
        }
        internalPdfView.show()
        internalPdfView.load(currentSource!!)
        return ViewResult.Success
    }

    /**
     * For example, downloaded true tracks DOCUMENT_DOWNLOADED with the value "application/pdf:
     * Saved". The resource is lastUrl, which may already be empty.
     */
    private fun reportDocumentEvent(downloaded: Boolean) {
        val action = if (downloaded) "Saved" else "Previewed"
        val event = if (downloaded) "DOCUMENT_DOWNLOADED" else "DOCUMENT_PREVIEWED"
        analytics.track(
            AnalyticsSimpleEvent(
                event = event,
                resource = lastUrl,
                value = "application/pdf: $action",
                element = "App"
            )
        )
    }

    /**
     * Replaced with a new view on each PDF opened through openUrl.
     */
    private lateinit var internalPdfView: PdfView

    // ---------------------------------------------------------------------------------------------
    // High level API

    sealed interface ViewResult {
        data object Success : ViewResult
        data class Error(val message: String) : ViewResult
    }

    /**
     * InMemory holds decrypted or fetched bytes, and Local points at a file on disk.
     */
    sealed interface PdfSource {
        data class InMemory(val bytes: ByteArray, val fileName: String) : PdfSource
        data class Local(val file: File) : PdfSource

        /**
         * Provides a [File] reference for sharing or intent launching.
         * In-memory content is written to the given cache directory; null if that fails.
         */
        fun prepare(fileCreator: FileCreator, cacheDir: File): Local? = when (this) {
            is Local -> this
            is InMemory -> try {
                // Any exception from writing turns into null, which callers report as an error.
                // Each call on an InMemory source writes the file again.
                Local(fileCreator.write(bytes, cacheDir, fileName))
            } catch (e: Exception) {
                null
            }
        }
    }

    /**
     * Recreated for each PDF, with that PDF's close, download and share handlers.
     */
    private lateinit var overlayViewModel: GalleryOverlayViewModel

    /**
     * Null until a document loads, and set back to null when writing a fetched file fails.
     */
    private var currentSource: PdfSource? = null

    suspend fun openDocument(url: String, allowDownload: Boolean, callback: (ViewResult) -> Unit) {
        // An offline copy takes priority over fetching, and the callback gets loadDocument's
        // result.
        if (offlineResources.hasLocalFile(url)) {
            callback(loadDocument(url))
            return
        }

        // With downloads allowed, the viewer is shown as the loading surface; otherwise a progress
        // indicator covers the fetch.
        if (allowDownload) {
            internalPdfView.show()
        } else {
            presenter.showProgress()
        }
        val result = DocumentFetcher.fetch(url, httpClient)
        if (!allowDownload) {
            presenter.hideProgress()
        }
        if (result == null) {
            if (allowDownload) internalPdfView.hide()
            callback(ViewResult.Error("Unexpected error"))
            return
        }
        // Fetched bytes are written to the shared docs folder so that the source is a file that
        // intents, share and save can use.
        val file = PdfSource.InMemory(result.bytes, result.fileName)
            .prepare(fileCreator, getSharedDocsDir())
        currentSource = file
        if (file == null) {
            if (allowDownload) internalPdfView.hide()
            callback(ViewResult.Error("Unexpected error"))
            return
        }
        if (allowDownload) {
            internalPdfView.load(file)
        } else {
            // Without downloads the PDF goes to an external app, and the in-app viewer is only a
            // fallback when no app can handle it.
            val intentLaunchResult = intentLauncher.open(file.file, "application/pdf")
            if (intentLaunchResult == ViewIntentLauncher.Result.NO_ACTIVITIES_FOUND) {
                internalPdfView.show()
                internalPdfView.load(file)
            } else
                lastUrl = ""
        }
        callback(ViewResult.Success)
    }

    /**
     * Wired as the overlay's share action; it does nothing when no source is loaded or when
     * writing fails.
     */
    private fun shareFile() {
        currentSource?.prepare(fileCreator,getSharedDocsDir())?.let { ShareLauncher(activity).share(it.file) }
    }

    fun downloadFileToDevice() {
        currentSource?.prepare(fileCreator,getSharedDocsDir())?.let {
            val saved = FileSaver(activity.contentResolver).save(it.file, "application/pdf")
            val resultId = if (saved) R.string.FileDownloadSuccess else R.string.FileDownloadFailure
            Toaster.show(activity, activity.resources.getString(resultId))
            // Only a saved file counts as a download.
            if (saved) reportDocumentEvent(downloaded = true)
        }
        // The overlay release event is sent even when there is no source or saving fails.
        overlayViewModel.onEvent(ImageOverlayEvent.DownloadReleased)
    }

    fun deleteSharedDocuments(): Boolean = getSharedDocsDir().deleteRecursively()

    /**
     * Used for documents that are not PDFs. It never touches lastUrl or currentSource, and a
     * missing viewer app shows a dialog and reports an error.
     */
    suspend fun openInExternalViewer(url: String, mimeType: String?, callback: (ViewResult) -> Unit) {
        val result = DocumentFetcher.fetch(url, httpClient)
        if (result == null) {
            callback(ViewResult.Error("Unexpected error"))
            return
        }
        val file = PdfSource.InMemory(result.bytes, result.fileName)
            .prepare(fileCreator, getSharedDocsDir())
        if (file == null) {
            callback(ViewResult.Error("Unexpected error"))
            return
        }
        // The explicit type wins, then the type derived from the URL, then an empty string.
        val intentMimeType = mimeType ?: UrlIdentifierFactory.mimeTypeOf(url) ?: ""
        val intentLaunchResult = intentLauncher.open(file.file, intentMimeType)
        if (intentLaunchResult == ViewIntentLauncher.Result.NO_ACTIVITIES_FOUND) {
            MAMAlertDialogBuilder(activity)
                .setTitle(R.string.NoOfficeViewerAppTitle)
                .setMessage(R.string.NoOfficeViewerAppMessage)
                .create()
                .show()
            callback(ViewResult.Error("Unexpected error"))
        } else {
            callback(ViewResult.Success)
        }
    }

    /**
     * Runs the block in the overlay view model's scope, so its lifetime follows that scope.
     */
    fun launchInOverlayScope(block: suspend () -> Unit): Job = overlayViewModel.viewModelScope.launch { block() }

    // ---------------------------------------------------------------------------------------------
    // Public API

    fun openUrl(url: String, allowDownload: Boolean, showActions: Boolean, mimeType: String?) {
        // Clearing the guard on error lets the same URL be opened again after a failure.
        openUrl(url, allowDownload, showActions, mimeType) { result: ViewResult ->
            if (result is ViewResult.Error)
                lastUrl = ""
        }
    }

    fun openUrl(
        url: String, allowDownload: Boolean, showActions: Boolean, mimeType: String? = null, callback: (ViewResult) -> Unit
    ) {
        val urlResult = urlIdentifier.identify(url, mimeType)
        when (urlResult) {
            is UrlResolution.Document.Pdf -> {
                // Opening the PDF that is already current does nothing, and the callback is not
                // called. The guard is cleared on error by the callback-less overload, after a
                // successful external launch and when the viewer is closed.
                if (lastUrl == url) return
                lastUrl = url
                // The close handler hides the viewer and clears the guard, so reopening the same
                // PDF works after the viewer is closed.
                overlayViewModel = GalleryOverlayViewModel.create(
                    { internalPdfView.hide(); lastUrl = "" }, ::downloadFileToDevice, ::shareFile
                )
                val overlay = ImageOverlayView.create(overlayViewModel, activity)
                // The callback given to the view sets the overlay's visibility, and it counts a
                // preview only when actions are shown.
                internalPdfView = PdfView.create(activity, overlay) {
                    updateOverlayState(showActions, allowDownload)
                    if (showActions)
                        reportDocumentEvent(downloaded = false)
                }
                launchInOverlayScope {
                    openDocument(url, allowDownload, callback)
                }
            }
            is UrlResolution.Error -> callback(ViewResult.Error(urlResult.message))
            else -> CoroutineScope(Dispatchers.Main).launch {
                openInExternalViewer(url, mimeType, callback)
            }
        }
    }

    /**
     * With showActions false and allowDownload true, share and title are hidden; with
     * allowDownload false, they stay visible.
     */
    private fun updateOverlayState(showActions: Boolean, allowDownload: Boolean) {
        // False only when actions are hidden and downloads are allowed.
        val icons = showActions || !allowDownload
        overlayViewModel.onEvent(ImageOverlayEvent.ShareVisibilityChanged(icons))
        overlayViewModel.onEvent(ImageOverlayEvent.TitleVisibilityChanged(icons))
    }
}
