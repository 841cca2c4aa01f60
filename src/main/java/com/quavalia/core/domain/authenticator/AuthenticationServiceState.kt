/*
 * Sealed set of states an authentication service exposes. Only the success and failure cases name
 * the authenticator that produced them, and a success also carries the employee and a timestamp.
 */
package com.quavalia.core.domain.authenticator

import com.quavalia.core.domain.employee.Employee
import java.time.ZonedDateTime

sealed interface AuthenticationServiceState {
  data object Idle : AuthenticationServiceState
  data object Disabled : AuthenticationServiceState
  /**
   * Holds the authenticators active while a result is awaited.
   */
  data class AwaitingAuthenticationResult(val activeAuthenticators: List<AuthenticatorType>) : AuthenticationServiceState
  data object ProcessingVerificationCapture : AuthenticationServiceState
  data class AuthenticationSuccess(val employee: Employee, val timestamp: ZonedDateTime, val authenticatorType: AuthenticatorType) : AuthenticationServiceState
  data class AuthenticationFailure(val reason: AuthenticationErrorReason, val authenticatorType: AuthenticatorType) : AuthenticationServiceState
}
