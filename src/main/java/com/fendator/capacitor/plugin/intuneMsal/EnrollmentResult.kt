/*
 * Sign-in decision after enrollment: either success, or a denial that carries a user-facing
 * message.
 */
package com.fendator.capacitor.plugin.intuneMsal

internal sealed class EnrollmentResult {
    data object Success : EnrollmentResult()

    data class Denied(val message: String) : EnrollmentResult()
}
