// Stand-in for the Intune App SDK's notification receiver registry: keeps receivers by type and
// hands them the notifications the stand-in posts, synchronously on the posting thread.
package com.microsoft.intune.mam.client.notification

import com.microsoft.intune.mam.policy.notification.MAMNotification
import com.microsoft.intune.mam.policy.notification.MAMNotificationType
import java.util.concurrent.CopyOnWriteArrayList

fun interface MAMNotificationReceiver {
    fun onReceive(notification: MAMNotification): Boolean
}

/**
 * Has no unregisterReceiver, which the SDK's registry offers, so a registered receiver stays for
 * the life of the process.
 */
class MAMNotificationReceiverRegistry internal constructor() {
    private val receivers = CopyOnWriteArrayList<Pair<MAMNotificationReceiver, MAMNotificationType>>()

    fun registerReceiver(receiver: MAMNotificationReceiver, type: MAMNotificationType) {
        receivers += receiver to type
    }

    /** Stand-in only: hands [notification] to the receivers registered for its type. */
    fun post(notification: MAMNotification) {
        receivers.filter { it.second == notification.type }.forEach { it.first.onReceive(notification) }
    }
}
