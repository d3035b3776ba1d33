/*
 * Turns an Intent into the JSObject that the plugins send to their listeners. Every extra is run
 * through JSONObject.wrap, and an intent without extras gives an empty extras object.
 */
package com.fendator.capacitor.plugin

import android.content.Intent
import com.getcapacitor.JSObject
import org.json.JSONObject

/** What the intent carries, for JS listeners: `action`, data URL `url` and `extras` as JSON. */
fun Intent.toJSObject(): JSObject {
    val json = JSObject()
    extras?.let { bundle -> bundle.keySet().forEach { json.put(it, JSONObject.wrap(bundle.get(it))) } }
    return JSObject().put("action", action).put("url", dataString).put("extras", json)
}
