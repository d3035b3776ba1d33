/*
 * Finds the deep-link plugin by its registered name; the as? cast gives null rather than throwing
 * when the instance is of another type.
 */
package deeplinklookup

import com.fendator.capacitor.plugin.deepLink.FendatorDeepLink
import com.getcapacitor.Bridge

object DeepLinkPluginLookup {
    /** The registered [FendatorDeepLink], or null when the instance isn't one. */
    fun find(bridge: Bridge): FendatorDeepLink? = bridge.getPlugin("FendatorDeepLink").instance as? FendatorDeepLink
}
