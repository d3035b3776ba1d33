/*
 * Exercises the Intune/MSAL plugin through AppHost against a MAM enrollment manager and a
 * PublicClientApplication whose next outcome is scripted before each call. setUp gives the package
 * a fixed signature and registers a receiver that appends the user OID of every enrollment result
 * notification to oids. Later checks use those OIDs to query each account's registration status.
 * start() must run before any plugin call: it creates the host and registers listeners for the
 * three sign-in events, whose ids ev uses to read the delivered events.
 */
package com.fendator.capacitor.plugin.intuneMsal

import android.content.pm.*
import android.os.Looper
import app.auth.AuthConfigFile
import app.auth.EnrollmentWaiter
import app.auth.MamNotificationReceiver
import com.fendator.capacitor.app.App
import com.fendator.capacitor.plugin.intuneMsal.EnrollmentResult.*
import com.fendator.capacitor.plugin.intuneMsal.EnrollmentState.*
import com.microsoft.identity.client.Logger
import com.microsoft.identity.client.Logger.LogLevel.*
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.PublicClientApplication.SignInOutcome.*
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.identity.MAMPolicyManager
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.MAMEnrollmentManager.Result.*
import com.microsoft.intune.mam.policy.notification.*
import config.ClientConfig
import host.AppHost
import java.io.File
import java.time.Duration
import java.util.logging.*
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog

private const val ID = "FendatorIntuneMsal"

@RunWith(RobolectricTestRunner::class)
class FendatorIntuneMsalTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val config = File(app.filesDir, "auth_config.json")
    private val mam = MAMComponents.get(MAMEnrollmentManager::class.java)!!
    private val registry = MAMComponents.get(MAMNotificationReceiverRegistry::class.java)!!
    /**
     * Appended in notification order, so index 0 is the account from the first sign-in in a test.
     */
    private val oids = mutableListOf<String>()
    /**
     * Event name to the listener id returned by addListener.
     */
    private val listeners = mutableMapOf<String, String>()
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        // Fixes the package signature, so values derived from it, such as the redirect URI
        // asserted in signInWritesConfigAndEnrolls, stay stable.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also { shadowOf(it).setSignatures(arrayOf(Signature("01"))) }
        }
        // Returning true marks the notification as handled; the cast assumes every enrollment
        // result arrives as a MAMUserNotification.
        registry.registerReceiver({ oids += (it as MAMUserNotification).userOid; true }, MAMNotificationType.MAM_ENROLLMENT_RESULT)
    }

    /**
     * Builds a fresh host on every call, so calling it twice acts like an app restart over the
     * same files and config.
     */
    private fun start() {
        host = AppHost()
        listOf("onSignInSuccessful", "onSignInError", "onSignInCancelled")
            .forEach { listeners[it] = host.addListener(ID, it) }
    }

    private fun call(method: String, options: JSONObject = JSONObject()) = host.call(ID, method, options)!!
    private fun signIn() = call("initiateMsalSignIn", JSONObject().put("clientId", "c").put("tenantId", "t"))
    /**
     * Events delivered so far to that listener; getValue throws if start() was not called.
     */
    private fun ev(name: String) = host.events(listeners.getValue(name))
    private fun err(reply: JSONObject) = reply.getJSONObject("error").getString("message")
    private fun data(reply: JSONObject) = reply.getJSONObject("data")
    private fun debugLog() = ShadowLog.getLogsForTag("DebugApi").map { it.msg }

    @Test
    fun isMsalEnabledFollowsClientConfig() {
        start()
        assertFalse(data(call("isMsalEnabled")).getBoolean("enabled"))
        ClientConfig.msalConfig = "{}"
        assertTrue(data(call("isMsalEnabled")).getBoolean("enabled"))
    }

    @Test
    fun signInWritesConfigAndEnrolls() {
        start()
        // A missing tenantId is rejected before any config is written.
        assertEquals("clientId and tenantId are required", err(call("initiateMsalSignIn", JSONObject().put("clientId", "c"))))
        mam.nextResult = ENROLLMENT_SUCCEEDED
        assertTrue(signIn().getBoolean("success"))
        assertEquals("msauth://com.grace.gforce.android.dlp/v4tFMNjSRt10rFOhNHG7oXlB3%2Fc%3D",
            JSONObject(config.readText()).getString("redirect_uri"))
        // single() proves exactly one enrollment notification arrived, and that account is now
        // registered as succeeded.
        assertEquals(ENROLLMENT_SUCCEEDED, mam.getRegisteredAccountStatus("", oids.single()))
        assertEquals("user@t", MAMPolicyManager.uiIdentity)
        // Silent now: an interactive sign-in would cancel.
        PublicClientApplication.nextSignInOutcome = CANCEL
        signIn()
        PublicClientApplication.nextSignInOutcome = SUCCEED
        // Two distinct tokens show that the second sign-in produced its own success event rather
        // than repeating the first.
        assertEquals(2, ev("onSignInSuccessful").map { it.getString("accessToken") }.toSet().size)
        assertTrue(ev("onSignInCancelled").isEmpty())
    }

    @Test
    fun deniedEnrollmentSendsErrorAndSignsOut() {
        start()
        // COMPANY_PORTAL_REQUIRED is denied at once. PENDING never concludes, so only the two
        // minutes of main-looper time below trigger the enrollment timeout.
        mam.nextResult = COMPANY_PORTAL_REQUIRED
        signIn()
        mam.nextResult = PENDING
        signIn()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        host.settle()
        assertEquals(listOf("Microsoft Intune Company Portal is required to continue.", "Timed out awaiting Intune enrollment."),
            ev("onSignInError").map { it.getString("message") })
        assertTrue(ev("onSignInSuccessful").isEmpty())
        // Both denied accounts are unregistered again, and the saved config is deleted along with
        // the session.
        assertEquals(listOf(null, null), oids.map { mam.getRegisteredAccountStatus("", it) })
        assertFalse(config.exists())
    }

    @Test
    fun cancelledOrFailedInteractiveSignIn() {
        start()
        // CANCEL yields one onSignInCancelled with cancelled=true; FAIL yields one onSignInError
        // with the plugin's fixed message.
        PublicClientApplication.nextSignInOutcome = CANCEL
        signIn()
        PublicClientApplication.nextSignInOutcome = FAIL
        signIn()
        assertEquals(true, ev("onSignInCancelled").single().getBoolean("cancelled"))
        assertEquals("Interactive sign-in failed.", ev("onSignInError").single().getString("message"))
    }

    @Test
    fun managementStateReadsAgainWhenUnmanaged() {
        start()
        assertEquals("UNMANAGED", data(call("getManagementState")).getString("status"))
        signIn()
        // post returns the callback id without waiting, so the reply is looked up later among
        // host.replies.
        val id = host.post(JSONObject().put("pluginId", ID).put("methodName", "getManagementState"))
        // Time passes while the account is still unmanaged, so the pending request's first read
        // cannot return MANAGED.
        host.settle(1000)
        mam.nextResult = MDM_ENROLLED
        // Registering with MDM_ENROLLED for the same OID changes what the still-pending request
        // reads next; a MANAGED reply proves it read again.
        mam.registerAccountForMAM("", oids[0], "t")
        host.settle(2000)
        assertEquals("MANAGED", data(host.replies.last { it.optString("callbackId") == id }).getString("status"))
    }

    @Test
    fun signOutNeedsInitThenClearsSession() {
        start()
        // With no sign-in and no saved config there is no MSAL app to sign out of.
        assertEquals("MSAL app not initialized", err(call("notifySignOutPerformed")))
        signIn()
        assertTrue(call("notifySignOutPerformed").getBoolean("success"))
        // Sign-out unregisters the account, deletes the config and leaves the app uninitialised,
        // so a second sign-out fails again.
        assertNull(mam.getRegisteredAccountStatus("", oids[0]))
        assertFalse(config.exists())
        assertEquals("MSAL app not initialized", err(call("notifySignOutPerformed")))
        signIn()
        // A new sign-in after sign-out enrolls under a different OID.
        assertNotEquals(oids[0], oids[1])
    }

    @Test
    fun restartInitialisesFromSavedConfig() {
        // Writes the config as a previous run would, so the new host initialises from it and
        // sign-out succeeds without any sign-in.
        AuthConfigFile(app).writeConfig("c", "t")
        start()
        assertTrue(call("notifySignOutPerformed").getBoolean("success"))
        // A config without client or tenant ids is deleted on the next start, and the app stays
        // uninitialised.
        config.writeText("{}")
        start()
        assertFalse(config.exists())
        assertEquals("MSAL app not initialized", err(call("notifySignOutPerformed")))
    }

    @Test
    fun mamAndMsalErrorsReachTheAppLogger() {
        val mamLog = MAMComponents.get(MAMLogHandlerWrapper::class.java)!!
        mamLog.publish(LogRecord(Level.SEVERE, "sev1"))
        mamLog.publish(LogRecord(Level.WARNING, "warn1"))
        Logger.log("Tag", ERROR, "err1", false)
        Logger.log("Tag", ERROR, "pii1", true)
        Logger.log("Telemetry", ERROR, "tel1", false)
        Logger.log("Tag", WARNING, "warn2", false)
        val log = debugLog()
        // Expects only SEVERE MAM records and MSAL errors that are neither PII nor tagged
        // Telemetry in the DebugApi log; warnings are dropped. Markers are searched anywhere in
        // each message, so surrounding formatting does not matter.
        assertEquals(listOf("sev1", "err1"), listOf("sev1", "warn1", "err1", "pii1", "tel1", "warn2").filter { w -> log.any { w in it } })
    }

    @Test
    fun resultsMapToStatesAndOutcomes() {
        // null stands for no result within the wait and maps to TimedOutState. NOT_LICENSED still
        // counts as Success, and WRONG_USER becomes FailedState carrying the result name, with a
        // generic denial message.
        val states = listOf(ENROLLMENT_SUCCEEDED, MDM_ENROLLED, NOT_LICENSED, null, COMPANY_PORTAL_REQUIRED, WRONG_USER)
            .map { toEnrollmentState(it) }
        assertEquals(listOf(EnrolledState, EnrolledState, NotLicensedState, TimedOutState, CompanyPortalRequiredState,
            FailedState("WRONG_USER")), states)
        assertEquals(listOf(Success, Success, Success, Denied("Timed out awaiting Intune enrollment."),
            Denied("Microsoft Intune Company Portal is required to continue."), Denied("Could not complete Intune enrollment.")),
            states.map { it.toEnrollmentResult() })
    }

    @Test
    fun waiterTakesOnlyTheExpectedOid() = runBlocking {
        val waiter = EnrollmentWaiter()
        val pending = waiter.begin("OID-A")
        // OIDs are matched without regard to case, so oid-a completes OID-A while oid-b is
        // ignored. The timed-out await returns null, but the pending wait can still be completed
        // and awaited afterwards.
        waiter.complete(WRONG_USER, "oid-b")
        assertNull(waiter.awaitWithTimeout(pending, 50))
        waiter.complete(MDM_ENROLLED, "oid-a")
        assertEquals(MDM_ENROLLED, waiter.awaitWithTimeout(pending, 50))
    }

    @Test
    fun receiverLogsAllAndForwardsConcludingResults() {
        val got = mutableListOf<MAMEnrollmentManager.Result>()
        // Registering twice must not forward twice; a duplicate registration would put every
        // result into got two times.
        MamNotificationReceiver(app.logger).apply { handler = { r, _ -> got += r }; registerReceivers(); registerReceivers() }
        // Every Result value is posted with OID rx. Only concluding results reach the handler, in
        // values() order; UNENROLLMENT_FAILED is logged but not forwarded.
        MAMEnrollmentManager.Result.values().forEach { registry.post(MAMEnrollmentNotification(it, "rx")) }
        registry.post(MAMUserNotification(MAMNotificationType.WIPE_USER_DATA, "rx"))
        assertEquals(listOf(NOT_LICENSED, ENROLLMENT_SUCCEEDED, ENROLLMENT_FAILED, WRONG_USER, MDM_ENROLLED, COMPANY_PORTAL_REQUIRED), got)
        // Names are parsed from the RESULT: <name>, part of each log line carrying the rx oid;
        // only the four failure results are expected there.
        assertEquals(setOf("ENROLLMENT_FAILED", "WRONG_USER", "UNENROLLMENT_FAILED", "COMPANY_PORTAL_REQUIRED"),
            debugLog().filter { "oid: rx" in it }.map { it.substringAfter("RESULT: ").substringBefore(",") }.toSet())
    }
}
