/*
 * Looks up the plugin registered as FendatorParse and casts its instance softly, giving null when
 * the type doesn't match.
 */
package parselookup

import com.fendator.capacitor.plugin.parse.FendatorParse
import com.getcapacitor.Bridge

object ParsePluginLookup {
    /** The registered [FendatorParse], or null when the instance isn't one. */
    fun find(bridge: Bridge): FendatorParse? = bridge.getPlugin("FendatorParse").instance as? FendatorParse
}
