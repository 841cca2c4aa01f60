/*
 * Actions the employee details screen sends: starting, cancelling or confirming fingerprint
 * enrolment for a posture, and requesting, cancelling or confirming deletion of a template.
 */
package com.quavalia.feature.employees.presentation

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import com.quavalia.core.domain.employee_auth.FingerprintPosture

sealed interface EmployeeDetailsScreenAction {
    data class BeginEnrolFingerprint(val posture: FingerprintPosture) : EmployeeDetailsScreenAction
    data object CancelFingerprintEnrol : EmployeeDetailsScreenAction
    /**
     * This carries no posture, so it refers to the posture given by the preceding
     * BeginEnrolFingerprint.
     */
    data object ConfirmFingerprintEnrol : EmployeeDetailsScreenAction
    data class RequestTemplateDelete(val template: AuthenticationTemplate) : EmployeeDetailsScreenAction
    data object CancelTemplateDelete : EmployeeDetailsScreenAction
    /**
     * This carries no template, so it refers to the one named by the preceding
     * RequestTemplateDelete.
     */
    data object ConfirmTemplateDelete : EmployeeDetailsScreenAction
}
