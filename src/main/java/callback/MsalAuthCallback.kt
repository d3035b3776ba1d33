/*
 * Adapts MSAL's AuthenticationCallback to three lambdas. Success passes the account together with
 * its access token, an error passes its message, and cancel passes nothing. Success and error are
 * also written to the MsalLogger; cancel is not logged.
 */
package callback

import app.auth.MsalLogger
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.exception.MsalException

/**
 * Hands MSAL's outcome on: success as (account, accessToken), an error as its message.
 */
class MsalAuthCallback(
    private val logger: MsalLogger,
    private val onSuccess: (Pair<IAccount, String>) -> Unit,
    private val onCancel: () -> Unit,
    private val onError: (String) -> Unit,
) : AuthenticationCallback {
    override fun onSuccess(authenticationResult: IAuthenticationResult) {
        logger.logInfo("Authentication succeeded.")
        onSuccess.invoke(authenticationResult.account to authenticationResult.accessToken)
    }

    override fun onError(exception: MsalException) {
        logger.logError("Authentication failed", exception)
        // A null message becomes an empty string, so onError always receives a String.
        onError.invoke(exception.message.orEmpty())
    }

    override fun onCancel() {
        onCancel.invoke()
    }
}
