/*
 * Decides whether the app runs under Intune MAM management. DefaultManagementStateProvider gets
 * the account from an injected lambda, asks the MAM enrollment manager for that account's
 * registered status and maps the answer to a ManagementState. Only the status name reaches
 * JavaScript through payload; shouldRetry is for native callers.
 */
package management

import android.app.Activity
import com.fendator.capacitor.plugin.intuneMsal.EnrollmentState
import com.fendator.capacitor.plugin.intuneMsal.toEnrollmentState
import com.getcapacitor.JSObject
import com.microsoft.intune.mam.client.app.MAMComponents
import com.microsoft.intune.mam.policy.MAMEnrollmentManager

data class AccountInfo(val username: String, val id: String)

enum class ManagementStatus { MANAGED, UNMANAGED }

/**
 * [payload] tells the status to JS, e.g. {status: "MANAGED"}.
 */
data class ManagementState(val status: ManagementStatus, val shouldRetry: Boolean) {
    val payload: JSObject get() = JSObject().put("status", status.name)
}

interface ManagementStateProvider {
    suspend fun currentState(activity: Activity): ManagementState
}

/**
 * MANAGED when the signed-in account's MAM status is enrolled; a signed-in account that is not
 * (yet) enrolled asks for a retry.
 */
class DefaultManagementStateProvider(
    private val resolveManagedAccount: () -> AccountInfo?,
) : ManagementStateProvider {
    override suspend fun currentState(activity: Activity): ManagementState {
        val account = resolveManagedAccount()
            ?: return ManagementState(ManagementStatus.UNMANAGED, shouldRetry = false)
        // With no enrollment manager available the status is null, and that null still goes
        // through toEnrollmentState.
        val result = MAMComponents.get(MAMEnrollmentManager::class.java)
            ?.getRegisteredAccountStatus(account.username, account.id)
        // Any state but EnrolledState gives UNMANAGED with a retry; only a missing account gives
        // UNMANAGED without one.
        return if (toEnrollmentState(result) == EnrollmentState.EnrolledState) {
            ManagementState(ManagementStatus.MANAGED, shouldRetry = false)
        } else {
            ManagementState(ManagementStatus.UNMANAGED, shouldRetry = true)
        }
    }
}
