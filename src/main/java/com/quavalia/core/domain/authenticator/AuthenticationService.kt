/*
 * Contract for turning time-based or unit-based clocking on or off and acknowledging results, with
 * progress observed through a StateFlow.
 */
package com.quavalia.core.domain.authenticator

import kotlinx.coroutines.flow.StateFlow

interface AuthenticationService {
  val state: StateFlow<AuthenticationServiceState>

  fun enterTimeBasedClockingMode()
  fun enterUnitBasedClockingMode()
  fun leaveClockingMode()

  fun acknowledgeResult()
}
