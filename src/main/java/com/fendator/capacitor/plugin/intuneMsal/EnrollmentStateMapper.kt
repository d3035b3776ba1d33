/*
 * Converts the Intune SDK's enrollment result into EnrollmentState, then collapses that state into
 * a sign-in decision. Enrolled and not-licensed both let sign-in complete. Timeout, Company Portal
 * required and every other result deny it with a fixed message.
 */
package com.fendator.capacitor.plugin.intuneMsal

import com.microsoft.intune.mam.policy.MAMEnrollmentManager

internal fun toEnrollmentState(result: MAMEnrollmentManager.Result?): EnrollmentState =
    when (result) {
        MAMEnrollmentManager.Result.ENROLLMENT_SUCCEEDED,
        MAMEnrollmentManager.Result.MDM_ENROLLED,
        -> EnrollmentState.EnrolledState

        MAMEnrollmentManager.Result.NOT_LICENSED -> EnrollmentState.NotLicensedState
        // A missing result is treated as the enrollment wait ending without an answer.
        null -> EnrollmentState.TimedOutState
        MAMEnrollmentManager.Result.COMPANY_PORTAL_REQUIRED -> EnrollmentState.CompanyPortalRequiredState
        else -> EnrollmentState.FailedState(result.name)
    }

internal fun EnrollmentState.toEnrollmentResult(): EnrollmentResult =
    when (this) {
        // NOT_LICENSED still completes sign-in, and policy identity is not applied for it, because
        // the plugin applies that only for EnrolledState.
        EnrollmentState.EnrolledState,
        EnrollmentState.NotLicensedState,
        -> EnrollmentResult.Success

        EnrollmentState.TimedOutState -> EnrollmentResult.Denied("Timed out awaiting Intune enrollment.")

        EnrollmentState.CompanyPortalRequiredState ->
            EnrollmentResult.Denied("Microsoft Intune Company Portal is required to continue.")

        is EnrollmentState.FailedState -> EnrollmentResult.Denied("Could not complete Intune enrollment.")
    }
