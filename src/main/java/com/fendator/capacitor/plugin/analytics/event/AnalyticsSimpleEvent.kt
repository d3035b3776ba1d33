/*
 * The four strings of one analytics event, which FendatorAnalytics copies into its JS event.
 */
package com.fendator.capacitor.plugin.analytics.event

data class AnalyticsSimpleEvent(
    val event: String,
    val resource: String,
    val value: String,
    val element: String,
)
