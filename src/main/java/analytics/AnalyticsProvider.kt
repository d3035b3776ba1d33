package analytics

import com.fendator.capacitor.plugin.analytics.FendatorAnalytics
import com.getcapacitor.Bridge

/** The registered FendatorAnalytics plugin. */
fun findAnalyticsProvider(bridge: Bridge): FendatorAnalytics =
    bridge.getPlugin("FendatorAnalytics").instance as FendatorAnalytics
