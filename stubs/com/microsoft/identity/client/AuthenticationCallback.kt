// Stand-in for MSAL's account, result and callback types (MSAL only talks to the sign-in service,
// which can't be had here).
package com.microsoft.identity.client

import com.microsoft.identity.client.exception.MsalException

interface IAccount {
    val username: String
    val id: String
    val authority: String
    val tenantId: String
}

interface IAuthenticationResult {
    val account: IAccount
    val accessToken: String
}

interface AuthenticationCallback {
    fun onSuccess(authenticationResult: IAuthenticationResult)

    fun onError(exception: MsalException)

    fun onCancel()
}
