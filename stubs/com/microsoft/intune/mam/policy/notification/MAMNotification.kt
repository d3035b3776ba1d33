// Stand-in for the Intune App SDK's MAM notification types that the app's receiver reads.
package com.microsoft.intune.mam.policy.notification

import com.microsoft.intune.mam.policy.MAMEnrollmentManager

/**
 * The SDK's enum has more types, such as REFRESH_POLICY and WIPE_USER_AUXILIARY_DATA.
 */
enum class MAMNotificationType { MAM_ENROLLMENT_RESULT, WIPE_USER_DATA, COMPLIANCE_STATUS }

enum class MAMCAComplianceStatus { COMPLIANT, NOT_COMPLIANT }

open class MAMNotification(val type: MAMNotificationType)

open class MAMUserNotification(type: MAMNotificationType, val userOid: String) : MAMNotification(type)

class MAMEnrollmentNotification(val enrollmentResult: MAMEnrollmentManager.Result, userOid: String) :
    MAMUserNotification(MAMNotificationType.MAM_ENROLLMENT_RESULT, userOid)

class MAMComplianceNotification(
    val complianceStatus: MAMCAComplianceStatus,
    val complianceErrorTitle: String?,
    userOid: String,
) : MAMUserNotification(MAMNotificationType.COMPLIANCE_STATUS, userOid)
