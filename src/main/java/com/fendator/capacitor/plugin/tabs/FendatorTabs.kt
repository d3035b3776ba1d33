/*
 * Sends every intent it is given to JS as "tabIntent", retained until a listener consumes it.
 * setPendingIntent sends at once and keeps nothing itself.
 */
package com.fendator.capacitor.plugin.tabs

import android.content.Intent
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.toJSObject
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorTabs")
class FendatorTabs : FendatorPlugin() {
    /** Sends "tabIntent" with the intent's JSON. */
    fun setPendingIntent(intent: Intent) {
        notifyListeners("tabIntent", intent.toJSObject(), true)
    }
}
