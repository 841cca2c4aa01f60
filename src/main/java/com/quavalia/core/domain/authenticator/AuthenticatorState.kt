/*
 * Defines every state an authenticator can publish as a sealed interface, so a when over it can be
 * exhaustive without an else branch. Registration and verification each have in-progress,
 * processing, success and failure variants; the remaining objects cover device availability and
 * capture readiness.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

sealed interface AuthenticatorState {
  data class RegistrationCaptureInProgress(val templateCount: Int) : AuthenticatorState

  data object RegistrationCaptureProcessing : AuthenticatorState

  data object RegistrationCaptureSuccess : AuthenticatorState

  data object RegistrationCaptureFailure : AuthenticatorState

  data object VerificationCaptureInProgress : AuthenticatorState

  data object VerificationCaptureProcessing : AuthenticatorState

  /**
   * A successful verification carries the matched employee and a zone-aware timestamp.
   */
  data class VerificationCaptureSuccess(val employee: Employee, val timestamp: ZonedDateTime) : AuthenticatorState

  data class VerificationCaptureFailure(val reason: AuthenticationErrorReason) : AuthenticatorState

  data object Unsupported : AuthenticatorState

  data object Disabled : AuthenticatorState

  data object Idle : AuthenticatorState

  data object Ready : AuthenticatorState

  data object Detecting : AuthenticatorState

  data object Capturing : AuthenticatorState

  data object CaptureReady : AuthenticatorState

  data object CaptureFailed : AuthenticatorState
}
