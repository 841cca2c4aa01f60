/*
 * Runs on entry to AwaitingAuthenticationResult: it publishes the Idle service state, stops
 * weighing, and puts the authentication service into a clocking mode that matches the clock mode
 * stored in the service's clocking state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class AwaitingAuthenticationEnterAction(
    private val service: ClockingServiceImpl,
) : (State.AwaitingAuthenticationResult, Event) -> Unit {
    override fun invoke(
        state: State.AwaitingAuthenticationResult,
        event: Event,
    ) {
        Timber.d("State: $state")
        service.mServiceState.update { ClockingServiceState.Idle }
        service.weighingService.stopWeighing()
        // TimeAttendance and JobCosting use time-based authentication; every other mode, Weighing
        // included, takes the unit-based branch.
        when (service.mClockingState.value.clockMode) {
            is ClockMode.TimeAttendance, is ClockMode.JobCosting -> {
                service.authenticationService.enterTimeBasedClockingMode()
            }

            else -> {
                service.authenticationService.enterUnitBasedClockingMode()
            }
        }
    }
}
