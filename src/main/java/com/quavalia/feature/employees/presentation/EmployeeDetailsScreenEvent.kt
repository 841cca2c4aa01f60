/*
 * Outcomes reported to the employee details screen: enrolment succeeded, failed or hit an already
 * enrolled finger, and biometric data deletion succeeded or failed.
 */
package com.quavalia.feature.employees.presentation

sealed interface EmployeeDetailsScreenEvent {
    data object FingerprintEnrolSuccessful : EmployeeDetailsScreenEvent
    data object FingerprintEnrolFailure : EmployeeDetailsScreenEvent
    data object FingerprintAlreadyEnrolled : EmployeeDetailsScreenEvent
    data object BiometricDataDeleteSuccessful : EmployeeDetailsScreenEvent
    data object BiometricDataDeleteFailure : EmployeeDetailsScreenEvent
}
