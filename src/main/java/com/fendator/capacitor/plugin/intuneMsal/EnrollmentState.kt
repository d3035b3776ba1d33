/*
 * The plugin's own view of MAM enrollment outcomes, including a timeout case and a failure that
 * keeps the raw result name.
 */
package com.fendator.capacitor.plugin.intuneMsal

internal sealed class EnrollmentState {
    data object EnrolledState : EnrollmentState()

    data object NotLicensedState : EnrollmentState()

    data object TimedOutState : EnrollmentState()

    data object CompanyPortalRequiredState : EnrollmentState()

    data class FailedState(val message: String) : EnrollmentState()
}
