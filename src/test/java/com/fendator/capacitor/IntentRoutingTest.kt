/*
 * Robolectric tests of which intents reach the Parse, Tabs and DeepLink plugin listeners. Each
 * test builds an AppHost around a launch intent, adds a listener, drives pause, resume, newIntent
 * or stop and start, and compares the recorded events.
 */
package com.fendator.capacitor

import android.content.Intent
import android.net.Uri
import host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// BridgeActivity's onCreate hands the launch intent to onNewIntent (and Capacitor's plugins) once.
@RunWith(RobolectricTestRunner::class)
class IntentRoutingTest {
    /**
     * A given url becomes the intent's data, which LaunchState reads as a tabs launch.
     */
    private fun intent(action: String, payload: String? = null, url: String? = null) =
        Intent(action, url?.let(Uri::parse)).putExtra("com.parse.Data", payload)

    private fun AppHost.actions(id: String, key: String = "action") = events(id).map { it.optString(key) }

    private fun AppHost.resumeAgain() = controller.pause().resume().also { settle() }

    /**
     * The new intent arrives while paused, then settle lets the events be recorded.
     */
    private fun AppHost.newIntent(intent: Intent) = controller.pause().newIntent(intent).resume().also { settle() }

    @Test
    fun parseLaunchGetsNewIntentsOnly() {
        val host = AppHost(intent("launch", """{"n":1}"""))
        val id = host.addListener("FendatorParse", "pushNotificationReceived")
        host.resumeAgain()
        host.newIntent(intent("push", """{"n":2}"""))
        // The launch payload arrives once despite the extra resume, followed by the pushed one, so
        // n reads 1, 2.
        assertEquals(listOf(1, 2), host.events(id).map { it.getJSONObject("data").getInt("n") })
    }

    @Test
    fun plainLaunchGetsCurrentIntentOnEveryResume() {
        val host = AppHost(intent("launch"))
        val id = host.addListener("FendatorParse", "pushNotificationReceived")
        host.resumeAgain()
        host.newIntent(intent("next"))
        // Without Parse data the current intent is sent again on each resume.
        assertEquals(listOf("launch", "launch", "next"), host.actions(id))
    }

    @Test
    fun tabsGetNewIntentsAndCurrentOneUnlessTabsLaunch() {
        var host = AppHost(intent("launch"))
        var id = host.addListener("FendatorTabs", "tabIntent")
        host.newIntent(intent("next"))
        // Each intent arrives twice: once when delivered and once more as the current intent on
        // resume.
        assertEquals(listOf("launch", "launch", "next", "next"), host.actions(id))
        host = AppHost(intent("launch", url = "app://tab/1"))
        id = host.addListener("FendatorTabs", "tabIntent")
        host.resumeAgain()
        host.newIntent(intent("next"))
        // With a data URL the current intent isn't repeated on resume.
        assertEquals(listOf("launch", "next"), host.actions(id))
    }

    @Test
    fun deepLinkGetsCurrentIntentOnEveryStart() {
        val host = AppHost(intent(Intent.ACTION_VIEW, url = "https://example.com/a"))
        val id = host.addListener("FendatorDeepLink", "deepLinkOpened")
        host.controller.pause().stop().start()
        host.settle()
        assertEquals(List(3) { "https://example.com/a" }, host.actions(id, "url"))
    }
}
