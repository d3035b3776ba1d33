/*
 * Lets a coroutine wait, with a time limit, for one expected user's enrollment result: begin arms
 * a fresh deferred, a notification callback calls complete, and the caller awaits what begin
 * returned.
 */
package app.auth

import com.microsoft.intune.mam.policy.MAMEnrollmentManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

class EnrollmentWaiter {
    @Volatile
    private var deferred: CompletableDeferred<MAMEnrollmentManager.Result>? = null

    @Volatile
    private var expectedOid: String? = null

    fun begin(expectedUserOid: String): CompletableDeferred<MAMEnrollmentManager.Result> {
        expectedOid = expectedUserOid
        val d = CompletableDeferred<MAMEnrollmentManager.Result>()
        deferred = d
        return d
    }

    suspend fun awaitWithTimeout(
        deferred: CompletableDeferred<MAMEnrollmentManager.Result>,
        timeoutMillis: Long,
    ): MAMEnrollmentManager.Result? {
        // Returns null on timeout, but the deferred stays open, so a later complete still resolves
        // it.
        return withTimeoutOrNull(timeoutMillis) {
            deferred.await()
        }
    }

    fun complete(result: MAMEnrollmentManager.Result, oid: String?) {
        val d = deferred ?: return
        // Results for any other user are dropped, and the oid match ignores case; complete before
        // begin does nothing.
        if (!expectedOid.equals(oid, ignoreCase = true)) return
        d.complete(result)
    }
}
