// Stand-in for MSAL's single-account application interfaces (MSAL only talks to the sign-in
// service, which can't be had here).
package com.microsoft.identity.client

import com.microsoft.identity.client.exception.MsalException

interface IPublicClientApplication {
    interface ISingleAccountApplicationCreatedListener {
        fun onCreated(application: ISingleAccountPublicClientApplication)

        fun onError(exception: MsalException)
    }
}

/**
 * Unlike MSAL's interface of the same name, this stub does not extend IPublicClientApplication, so
 * its instances are not IPublicClientApplication here.
 */
interface ISingleAccountPublicClientApplication {
    fun getCurrentAccountAsync(callback: CurrentAccountCallback)

    fun signIn(signInParameters: SignInParameters)

    fun signOut(callback: SignOutCallback)

    fun acquireTokenSilentAsync(acquireTokenSilentParameters: AcquireTokenSilentParameters)

    fun acquireTokenSilent(acquireTokenSilentParameters: AcquireTokenSilentParameters): IAuthenticationResult

    interface CurrentAccountCallback {
        fun onAccountLoaded(activeAccount: IAccount?)

        fun onAccountChanged(priorAccount: IAccount?, currentAccount: IAccount?)

        fun onError(exception: MsalException)
    }

    interface SignOutCallback {
        fun onSignOut()

        fun onError(exception: MsalException)
    }
}
