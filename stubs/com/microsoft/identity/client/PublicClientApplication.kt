// Stand-in for MSAL's PublicClientApplication in single-account mode. MSAL only talks to the
// sign-in service, which can't be had here: this one reads the config file, signs in a generated
// account of the config's tenant and hands out random tokens. Callbacks run on the calling thread.
package com.microsoft.identity.client

import android.content.Context
import com.microsoft.identity.client.exception.MsalException
import java.io.File
import java.util.UUID
import org.json.JSONObject

class PublicClientApplication private constructor(
    context: Context,
    private val tenantId: String,
) : ISingleAccountPublicClientApplication {
    /** Stands in for MSAL's account cache: keeps the signed-in account's id. */
    private val cache = context.getSharedPreferences("msal_stand_in", Context.MODE_PRIVATE)

    private val account: IAccount?
        get() = cache.getString(KEY_ACCOUNT_ID, null)?.let { Account(it, tenantId) }

    override fun getCurrentAccountAsync(callback: ISingleAccountPublicClientApplication.CurrentAccountCallback) {
        callback.onAccountLoaded(account)
    }

    /**
     * An account already cached is simply replaced here, whereas MSAL's single-account sign-in
     * reports an error when an account is already signed in.
     */
    override fun signIn(signInParameters: SignInParameters) {
        val callback = signInParameters.callback
        val outcome = nextSignInOutcome
        nextSignInOutcome = SignInOutcome.SUCCEED
        when (outcome) {
            SignInOutcome.CANCEL -> callback.onCancel()
            SignInOutcome.FAIL -> callback.onError(failure("Interactive sign-in failed."))
            SignInOutcome.SUCCEED -> {
                val signedIn = Account(UUID.randomUUID().toString(), tenantId)
                cache.edit().putString(KEY_ACCOUNT_ID, signedIn.id).apply()
                callback.onSuccess(AuthResult(signedIn, UUID.randomUUID().toString()))
            }
        }
    }

    override fun signOut(callback: ISingleAccountPublicClientApplication.SignOutCallback) {
        cache.edit().remove(KEY_ACCOUNT_ID).apply()
        callback.onSignOut()
    }

    override fun acquireTokenSilentAsync(acquireTokenSilentParameters: AcquireTokenSilentParameters) {
        val callback = acquireTokenSilentParameters.callback!!
        val result = try {
            acquireTokenSilent(acquireTokenSilentParameters)
        } catch (e: MsalException) {
            return callback.onError(e)
        }
        callback.onSuccess(result)
    }

    /**
     * There is no thread check here, while MSAL throws when this blocking silent call runs on the
     * main thread.
     */
    override fun acquireTokenSilent(acquireTokenSilentParameters: AcquireTokenSilentParameters): IAuthenticationResult {
        val signedIn = account
        if (signedIn == null || signedIn.id != acquireTokenSilentParameters.account.id) {
            throw failure("No signed-in account matches the requested one.")
        }
        // Each call makes a new random token, where MSAL hands back the cached one until it nears
        // expiry.
        return AuthResult(signedIn, UUID.randomUUID().toString())
    }

    private data class Account(override val id: String, override val tenantId: String) : IAccount {
        override val username = "user@$tenantId"
        override val authority = "https://login.microsoftonline.com/$tenantId"
    }

    private class AuthResult(override val account: IAccount, override val accessToken: String) : IAuthenticationResult

    enum class SignInOutcome { SUCCEED, CANCEL, FAIL }

    companion object {
        private const val KEY_ACCOUNT_ID = "account_id"

        /** Test switch: how the next interactive sign-in ends; then SUCCEED again. */
        @Volatile
        var nextSignInOutcome = SignInOutcome.SUCCEED

        fun createSingleAccountPublicClientApplication(
            context: Context,
            configFile: File,
            listener: IPublicClientApplication.ISingleAccountApplicationCreatedListener,
        ) {
            val config = try {
                JSONObject(configFile.readText())
            } catch (e: Exception) {
                return listener.onError(failure("Unreadable configuration file: ${e.message}"))
            }
            // The account_mode key is never checked, whereas MSAL refuses a configuration that is
            // not set to single-account mode.
            if (config.optString("client_id").isEmpty() || config.optString("redirect_uri").isEmpty()) {
                return listener.onError(failure("The configuration lacks client_id or redirect_uri."))
            }
            val tenantId = config.optJSONArray("authorities")?.optJSONObject(0)
                ?.optJSONObject("audience")?.optString("tenant_id").orEmpty()
            listener.onCreated(PublicClientApplication(context, tenantId))
        }

        /** Logs [message] as an MSAL error line and gives it as an exception. */
        private fun failure(message: String): MsalException {
            Logger.getInstance().log("PublicClientApplication", Logger.LogLevel.ERROR, message, false)
            return MsalException(message)
        }
    }
}
