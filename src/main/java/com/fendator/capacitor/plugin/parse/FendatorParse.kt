/*
 * Forwards a push intent to JS as "pushNotificationReceived", retained until a listener consumes
 * it. When the intent carries the Parse payload string, the payload is parsed and added as data
 * alongside the usual action, url and extras.
 */
package com.fendator.capacitor.plugin.parse

import android.content.Intent
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.toJSObject
import com.getcapacitor.JSObject
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorParse")
class FendatorParse : FendatorPlugin() {
    /** Sends "pushNotificationReceived": the intent's JSON, with the Parse payload parsed as `data` when present. */
    fun handleNewIntent(intent: Intent) {
        val json = intent.toJSObject()
        // JSObject(it) throws JSONException when the payload isn't valid JSON, and then no event
        // is sent. A valid payload also stays in extras as its original string.
        intent.getStringExtra(PARSE_DATA)?.let { json.put("data", JSObject(it)) }
        notifyListeners("pushNotificationReceived", json, true)
    }

    companion object {
        /** The string extra holding a Parse push payload (JSON). */
        const val PARSE_DATA = "com.parse.Data"
    }
}
