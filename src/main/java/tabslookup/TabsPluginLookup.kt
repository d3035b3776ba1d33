/*
 * Looks up the plugin registered as FendatorTabs, giving null when its instance is another type.
 */
package tabslookup

import com.fendator.capacitor.plugin.tabs.FendatorTabs
import com.getcapacitor.Bridge

object TabsPluginLookup {
    /** The registered [FendatorTabs], or null when the instance isn't one. */
    fun find(bridge: Bridge): FendatorTabs? = bridge.getPlugin("FendatorTabs").instance as? FendatorTabs
}
