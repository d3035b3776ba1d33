/*
 * Forwards each new intent the activity receives to JS as "deepLinkOpened". The true flag retains
 * the event until a listener consumes it, so a link that arrives before the web layer subscribes
 * still reaches it. The public override makes the hook callable from outside the plugin, and
 * DeepLinkPluginLookup finds this instance for such callers.
 */
package com.fendator.capacitor.plugin.deepLink

import android.content.Intent
import com.fendator.capacitor.plugin.FendatorPlugin
import com.fendator.capacitor.plugin.toJSObject
import com.getcapacitor.annotation.CapacitorPlugin

@CapacitorPlugin(name = "FendatorDeepLink")
class FendatorDeepLink : FendatorPlugin() {
    /** Sends "deepLinkOpened" with the intent's JSON (a VIEW intent's link is its `url`). */
    public override fun handleOnNewIntent(intent: Intent) {
        notifyListeners("deepLinkOpened", intent.toJSObject(), true)
    }
}
