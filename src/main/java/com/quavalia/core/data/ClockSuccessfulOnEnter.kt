/*
 * On entering the successful-clock state, logs it, calls the authentication service's
 * acknowledgeResult and publishes a SuccessfulClock service state built from the state's record
 * and employee fields.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Called immediately when the system transitions to a successful clocking state.
 */
class ClockSuccessfulOnEnter(private val impl: ClockingServiceImpl) :
    (State.ClockSuccessful, Event) -> Unit {
    override fun invoke(state: State.ClockSuccessful, event: Event) {
        Timber.d("State: $state")
        impl.authenticationService.acknowledgeResult()
        // Arguments are positional, in the same order as the state's fields, and the previous
        // service state is discarded.
        impl.mServiceState.update {
            ClockingServiceState.SuccessfulClock(
                state.recordId,
                state.employeeId,
                state.employeeNumber,
                state.employeeFirstName,
                state.employeeLastName,
                state.status,
            )
        }
    }
}
