/*
 * Exposes a Capacitor plugin method that reads an image list and display options from the
 * JavaScript call and passes them to a presenter that shows the gallery. The call resolves with no
 * data in every case, without waiting for the gallery to close.
 */
package com.fendator.capacitor.plugin.imageGallery

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONException
import org.json.JSONObject

@CapacitorPlugin(
    name = "FendatorImageGallery",
    permissions = [],
)
class FendatorImageGallery : Plugin() {

    /**
     * Lazy, so the bridge is first read on the first call that has images.
     */
    private val presenter by lazy {
        ImageGalleryPresenter.create(bridge)
    }

    @PluginMethod
    @Suppress("unused")
    @Throws(JSONException::class)
    fun openGallery(call: PluginCall) {
        val images = call.getArray(KEY_IMAGES)?.toList<JSONObject>()
            ?: emptyList()
        // A missing or empty images array resolves at once and never builds the presenter.
        if (images.isEmpty()) {
            call.resolve()
        } else {
            presenter.show(
                images,
                call.getInt(KEY_DISPLAY_INDEX),
                call.getBoolean(KEY_DOWNLOAD_ENABLED),
                call.getBoolean(KEY_SHARE_ENABLED),
            )
            call.resolve()
        }
    }

    companion object {
        const val KEY_IMAGES = "images"
        const val KEY_DISPLAY_INDEX = "displayIndex"
        const val KEY_DOWNLOAD_ENABLED = "downloadEnabled"
        const val KEY_SHARE_ENABLED = "shareEnabled"
    }
}
