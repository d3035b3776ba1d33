// Stand-in for the Intune App SDK's MAMEnrollmentManager (the SDK is not served). There is no
// Intune service here: registering asks the authentication callback for a token, records the
// account and posts its enrollment result, NOT_LICENSED unless a test sets [nextResult].
package com.microsoft.intune.mam.policy

import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level
import java.util.logging.LogRecord

class MAMEnrollmentManager internal constructor() {
    enum class Result {
        AUTHORIZATION_NEEDED,
        NOT_LICENSED,
        ENROLLMENT_SUCCEEDED,
        ENROLLMENT_FAILED,
        WRONG_USER,
        MDM_ENROLLED,
        UNENROLLMENT_SUCCEEDED,
        UNENROLLMENT_FAILED,
        PENDING,
        COMPANY_PORTAL_REQUIRED,
    }

    @Volatile
    private var callback: MAMServiceAuthenticationCallback? = null
    private val accounts = ConcurrentHashMap<String, Result>()

    /** Test switch: the result of the next registration; then NOT_LICENSED again. */
    @Volatile
    var nextResult = Result.NOT_LICENSED

    fun registerAuthenticationCallback(callback: MAMServiceAuthenticationCallback) {
        this.callback = callback
    }

    /** Notifies the receivers synchronously, before returning. */
    fun registerAccountForMAM(upn: String, aadId: String, tenantId: String) {
        // A missing token is only logged and registration goes on, whereas the SDK reports
        // AUTHORIZATION_NEEDED instead.
        if (callback?.acquireToken(upn, aadId, RESOURCE_ID) == null) {
            MAMComponents.get(MAMLogHandlerWrapper::class.java)
                ?.publish(LogRecord(Level.SEVERE, "No token for the MAM service."))
        }
        val result = nextResult
        nextResult = Result.NOT_LICENSED
        accounts[aadId] = result
        MAMComponents.get(MAMNotificationReceiverRegistry::class.java)
            ?.post(MAMEnrollmentNotification(result, aadId))
    }

    fun getRegisteredAccountStatus(upn: String, aadId: String): Result? = accounts[aadId]

    /**
     * No notification is posted, unlike the SDK, which reports UNENROLLMENT_SUCCEEDED or
     * UNENROLLMENT_FAILED when unregistering ends.
     */
    fun unregisterAccountForMAM(upn: String, aadId: String) {
        accounts.remove(aadId)
    }

    private companion object {
        const val RESOURCE_ID = "https://msmamservice.api.application"
    }
}
