// Stand-in for the Intune App SDK's MAMPolicyManager UI-identity call: keeps the identity and
// answers the callback with success.
package com.microsoft.intune.mam.client.identity

import android.app.Activity

enum class MAMIdentitySwitchResult { SUCCEEDED }

fun interface MAMSetUIIdentityCallback {
    fun notifyIdentityResult(result: MAMIdentitySwitchResult)
}

object MAMPolicyManager {
    var uiIdentity: String? = null
        private set

    @Deprecated("Deprecated in the Intune App SDK.")
    fun setUIPolicyIdentity(activity: Activity, identity: String, callback: MAMSetUIIdentityCallback) {
        uiIdentity = identity
        // Always reports success; the SDK can also report a failed or cancelled switch.
        callback.notifyIdentityResult(MAMIdentitySwitchResult.SUCCEEDED)
    }
}
