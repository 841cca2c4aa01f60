/*
 * Lists the states an authenticator service reports: four data-less states, plus three capture
 * outcomes that carry template data, a verify result or a failure reason.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

sealed interface AuthenticatorServiceState {
    data object Disabled : AuthenticatorServiceState
    data object Ready : AuthenticatorServiceState
    data object Detecting : AuthenticatorServiceState
    data object Capturing : AuthenticatorServiceState

    data class EnrolmentCaptureReady(val templateData: String) : AuthenticatorServiceState
    /**
     * Because employee is nullable, a finished verify capture may carry only a timestamp, and
     * consumers must handle that case.
     */
    data class VerifyCaptureReady(val timestamp: ZonedDateTime, val employee: Employee?) : AuthenticatorServiceState
    data class CaptureFailure(val reason: AuthenticatorCaptureFailureReason) : AuthenticatorServiceState
}
