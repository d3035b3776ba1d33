/*
 * A sink for analytics events; as a fun interface it can be written as a lambda, which is how
 * FendatorAnalytics builds its presenter.
 */
package analytics

import com.fendator.capacitor.plugin.analytics.event.AnalyticsSimpleEvent

fun interface Analytics {
    fun track(event: AnalyticsSimpleEvent)
}
