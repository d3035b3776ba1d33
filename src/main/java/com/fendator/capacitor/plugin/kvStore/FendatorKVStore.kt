/*
 * Maps the web layer's key-value calls onto an OfflineViewModel obtained from the bridge. Every
 * method reads the key, which is empty when missing. Every method except clearAll resolves from
 * the view model's callback with an object of the form {value}, where a null result is sent as
 * JSON null. clearAll resolves at once.
 */
package com.fendator.capacitor.plugin.kvStore

import app.offline.OfflineViewModel
import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import org.json.JSONObject

/**
 * Key-value store of the web layer; values can be resources downloaded for offline use.
 */
@CapacitorPlugin(name = "FendatorKVStore")
class FendatorKVStore : FendatorPlugin() {

    /**
     * Built on first use, which happens during a plugin call, after the bridge has been set on the
     * plugin.
     */
    private val viewModel by lazy { OfflineViewModel.fromBridge(bridge) }

    @PluginMethod
    fun getValue(call: PluginCall) {
        viewModel.getValueAsync(key(call)) { resolveValue(call, it) }
    }

    @PluginMethod
    fun getCount(call: PluginCall) {
        viewModel.getCountAsync(key(call)) { resolveValue(call, it) }
    }

    @PluginMethod
    fun clearAll(call: PluginCall) {
        // Resolves right after clearAll returns, without a callback, unlike the other methods.
        viewModel.clearAll()
        call.resolve()
    }

    @PluginMethod
    fun removeValue(call: PluginCall) {
        viewModel.removeValue(key(call), call.getBoolean("clearResource") ?: false) { resolveValue(call, it) }
    }

    @PluginMethod
    fun downloadResource(call: PluginCall) {
        // value defaults to an empty string and all three flags default to false. expiry is null
        // when it is absent or not a number; 3600 arrives as an Integer and becomes 3600L, while
        // 1.5 truncates to 1.
        viewModel.downloadResource(
            key(call),
            call.getString("value") ?: "",
            call.getBoolean("overwrite") ?: false,
            call.getBoolean("download") ?: false,
            call.getBoolean("secure") ?: false,
            // org.json reads a small number as an Int, so any Number is taken.
            (call.data.opt("expiry") as? Number)?.toLong(),
        ) { resolveValue(call, it) }
    }

    private fun key(call: PluginCall): String = call.getString("key") ?: ""

    private fun resolveValue(call: PluginCall, value: Any?) {
        // JSONObject.NULL keeps the key in place, so JS sees value: null rather than no value key,
        // which a plain null would give.
        call.resolve(JSObject().put("value", value ?: JSONObject.NULL))
    }
}
