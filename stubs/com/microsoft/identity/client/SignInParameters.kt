// Stand-in for MSAL's SignInParameters and AcquireTokenSilentParameters: the stand-in keeps only
// the callback and the account it uses.
package com.microsoft.identity.client

import android.app.Activity

/**
 * Activity and scopes are ignored, unlike MSAL, whose sign-in runs in the given activity for the
 * given scopes.
 */
class SignInParameters private constructor(val callback: AuthenticationCallback) {
    class Builder {
        private lateinit var callback: AuthenticationCallback

        fun withActivity(activity: Activity) = this

        fun withScopes(scopes: List<String>) = this

        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }

        fun build() = SignInParameters(callback)
    }

    companion object {
        fun builder() = Builder()
    }
}

class AcquireTokenSilentParameters private constructor(
    val account: IAccount,
    val callback: AuthenticationCallback?,
) {
    class Builder {
        private lateinit var account: IAccount
        private var callback: AuthenticationCallback? = null

        fun withScopes(scopes: List<String>) = this

        fun forAccount(account: IAccount) = apply { this.account = account }

        fun fromAuthority(authority: String) = this

        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }

        fun build() = AcquireTokenSilentParameters(account, callback)
    }
}
