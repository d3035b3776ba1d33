/*
 * Exposes an Analytics sink that forwards each event to the web layer, and findAnalyticsProvider
 * is how other code reaches it. The event is sent without the retain flag that the deep-link, push
 * and tab events use.
 */
package com.fendator.capacitor.plugin.analytics

import com.fendator.capacitor.plugin.FendatorPlugin
import com.getcapacitor.JSObject
import com.getcapacitor.annotation.CapacitorPlugin
import analytics.Analytics

@CapacitorPlugin(name = "FendatorAnalytics")
class FendatorAnalytics : FendatorPlugin() {
    /** Sends each tracked event to the web layer's "analyticsEvent" listeners. */
    val presenter = Analytics { event ->
        notifyListeners(
            "analyticsEvent",
            JSObject()
                .put("event", event.event)
                .put("resource", event.resource)
                .put("value", event.value)
                .put("element", event.element)
        )
    }
}
