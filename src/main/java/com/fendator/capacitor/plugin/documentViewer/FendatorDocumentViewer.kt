/*
 * openUrl reads the call's options, hands them to a DocumentViewerController on the UI thread and
 * resolves without waiting for that work.
 */
package com.fendator.capacitor.plugin.documentViewer

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDocumentViewer")
class FendatorDocumentViewer : FendatorPlugin() {

    /** Built on the main thread by the first openUrl call and reused afterwards. */
    private val controller by lazy { DocumentViewerController.create(bridge) }

    /** Opens the document on the main thread (the controller builds views) and resolves at once. */
    @PluginMethod
    fun openUrl(call: PluginCall) {
        // A missing url becomes an empty string and missing flags become false, while mimeType
        // stays null when absent.
        val url = call.getString("url") ?: ""
        val allowDownload = call.getBoolean("allowDownload") ?: false
        val showActions = call.getBoolean("showActions") ?: false
        val mimeType = call.getString("mimeType")
        // The call resolves before the posted block runs, so the JS promise only says the request
        // was accepted, not that the document is open.
        activity.runOnUiThread { controller.openUrl(url, allowDownload, showActions, mimeType) }
        call.resolve()
    }
}
