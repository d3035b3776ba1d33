/*
 * Receives Intune MAM notifications for enrollment results and user-data wipes, logs each one by
 * its kind, and passes enrollment results that end an attempt, with the user's oid, to a
 * replaceable handler. registerReceivers must run before anything can arrive, and a flag stops it
 * from registering twice. The handler starts as a no-op, so results that arrive before a caller
 * sets it are logged but otherwise lost.
 */
package app.auth

import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import com.microsoft.intune.mam.policy.notification.MAMComplianceNotification
import com.microsoft.intune.mam.policy.notification.MAMEnrollmentNotification
import com.microsoft.intune.mam.policy.notification.MAMNotification
import com.microsoft.intune.mam.policy.notification.MAMNotificationType
import com.microsoft.intune.mam.policy.notification.MAMUserNotification

class MamNotificationReceiver(
    private val logger: MsalLogger,
) {
    private var registered = false

    /**
     * Volatile so a handler set on one thread is seen by notification callbacks running on
     * another.
     */
    @Volatile
    var handler: ((result: MAMEnrollmentManager.Result, oid: String?) -> Unit) = { _, _ -> }

    private fun dispatch(notification: MAMNotification?): Boolean {
        onNotification(notification)
        // The receiver always reports true, whatever kind of notification came in.
        return true
    }

    fun registerReceivers() {
        if (registered) {
            logger.logInfo("MAM notifications already registered, skipping duplicate registration.")
            return
        }
        logger.logInfo("Registering MAM notification receivers.")
        registerReceiver(MAMNotificationType.MAM_ENROLLMENT_RESULT)
        // Wipe notifications go through the same dispatch, and nothing here acts on them beyond
        // logging.
        registerReceiver(MAMNotificationType.WIPE_USER_DATA)
        // Set even when the registry was missing, so a later call will not retry registration.
        registered = true
    }

    fun registerReceiver(type: MAMNotificationType) {
        val registry =
            MAMComponents.get(MAMNotificationReceiverRegistry::class.java)
        // Without the registry component, this type is logged as an error and left unregistered.
        if (registry == null) {
            logger.logError("MAMNotificationReceiverRegistry is unavailable.")
            return
        }
        registry.registerReceiver({ notification -> dispatch(notification) }, type)
    }

    private fun onNotification(notification: MAMNotification?) {
        val prefix = "MAM Enrollment Receiver: ${notification?.type}"

        // Only the first matching branch runs, in the order compliance, enrollment, user. A null
        // notification falls to else, and its prefix then reads "null".
        when (notification) {
            is MAMComplianceNotification -> logCompliance(prefix, notification)
            is MAMEnrollmentNotification -> logEnrollment(prefix, notification)
            is MAMUserNotification -> logUserNotification(prefix, notification)
            else -> logger.logInfo("$prefix: Unknown notification type")
        }
    }

    private fun logCompliance(prefix: String, notification: MAMComplianceNotification) {
        logger.logInfo(
            "$prefix: ${notification.complianceStatus.name}, complianceError: ${notification.complianceErrorTitle}"
        )
    }

    private fun logEnrollment(prefix: String, notification: MAMEnrollmentNotification) {
        val result = notification.enrollmentResult
        val message = "$prefix: ${result.name}, oid: ${notification.userOid}"
        // For example, WRONG_USER is logged as an error and still forwarded, while MDM_ENROLLED is
        // logged as info and forwarded.
        when (result) {
            MAMEnrollmentManager.Result.ENROLLMENT_FAILED,
            MAMEnrollmentManager.Result.WRONG_USER,
            MAMEnrollmentManager.Result.UNENROLLMENT_FAILED,
            MAMEnrollmentManager.Result.COMPANY_PORTAL_REQUIRED -> logger.logError(message)

            else -> logger.logInfo(message)
        }
        forwardResult(result, notification.userOid)
    }

    // Only results that conclude an enrollment attempt are passed on to the handler.
    private fun forwardResult(result: MAMEnrollmentManager.Result, oid: String?) {
        // UNENROLLMENT_FAILED is logged as an error but is not in this list, so the handler never
        // sees it.
        when (result) {
            MAMEnrollmentManager.Result.NOT_LICENSED,
            MAMEnrollmentManager.Result.ENROLLMENT_FAILED,
            MAMEnrollmentManager.Result.WRONG_USER,
            MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED,
            MAMEnrollmentManager.Result.MDM_ENROLLED,
            MAMEnrollmentManager.Result.COMPANY_PORTAL_REQUIRED -> {
                handler(result, oid)
            }
            else -> {}
        }
    }

    private fun logUserNotification(prefix: String, notification: MAMUserNotification) {
        logger.logInfo("$prefix: oid: ${notification.userOid}")
    }
}
