// Stand-in for the Intune App SDK's MAMComponents (the SDK is not served): gives the SDK's
// singletons by class.
package com.microsoft.intune.mam.client.app

import com.microsoft.intune.mam.client.notification.MAMNotificationReceiverRegistry
import com.microsoft.intune.mam.log.MAMLogHandlerWrapper
import com.microsoft.intune.mam.policy.MAMEnrollmentManager

object MAMComponents {
    private val components: Map<Class<*>, Any> = mapOf(
        MAMEnrollmentManager::class.java to MAMEnrollmentManager(),
        MAMNotificationReceiverRegistry::class.java to MAMNotificationReceiverRegistry(),
        MAMLogHandlerWrapper::class.java to MAMLogHandlerWrapper(),
    )

    fun <T> get(cls: Class<T>): T? = cls.cast(components[cls])
}
