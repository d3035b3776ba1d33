// Stand-in for the Intune App SDK's MAMServiceAuthenticationCallback: the app's token source for
// MAM enrollment.
package com.microsoft.intune.mam.policy

interface MAMServiceAuthenticationCallback {
    fun acquireToken(upn: String, aadId: String, resourceId: String): String?
}
