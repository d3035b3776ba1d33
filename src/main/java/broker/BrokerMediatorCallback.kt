/*
 * Answers MAM's token requests with a silent MSAL acquisition for the signed-in account. Both
 * providers are called again on every request, so each token follows whichever app and account are
 * current at that moment. A missing app, a missing account and a failed acquisition all end the
 * same way, with null.
 */
package broker

import app.auth.MsalLogger
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.intune.mam.policy.MAMServiceAuthenticationCallback

/**
 * Gives MAM a token for [resourceId], acquired silently through the current MSAL app for the
 * current account, or null when there is none or the acquisition fails.
 */
class BrokerMediatorCallback(
    private val logger: MsalLogger,
    private val msalAppProvider: () -> ISingleAccountPublicClientApplication?,
    private val currentAccountProvider: () -> IAccount?,
) : MAMServiceAuthenticationCallback {
    override fun acquireToken(upn: String, aadId: String, resourceId: String): String? {
        val app = msalAppProvider() ?: return null
        val account = currentAccountProvider() ?: return null
        return try {
            val params = AcquireTokenSilentParameters.Builder()
                .withScopes(listOf("$resourceId/.default"))
                .forAccount(account)
                .fromAuthority(account.authority)
                .build()
            // The synchronous acquireTokenSilent runs on the calling thread. Any exception, from
            // it or from the builder above, is logged and turned into null.
            app.acquireTokenSilent(params).accessToken
        } catch (e: Exception) {
            logger.logError("MAM token acquisition failed", e)
            null
        }
    }
}
