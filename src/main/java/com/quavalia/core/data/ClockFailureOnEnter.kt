/*
 * On entering the clocking-failure state, logs the state, calls the authentication service's
 * acknowledgeResult and publishes an UnsuccessfulClock service state that carries the failure
 * result held in the state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Called immediately when the system transitions to an unsuccessful clocking state.
 */
class ClockFailureOnEnter(private val impl: ClockingServiceImpl) :
    (State.ClockFailure, Event) -> Unit {
    override fun invoke(state: State.ClockFailure, event: Event) {
        Timber.d("State: $state")
        impl.authenticationService.acknowledgeResult()
        // The new value ignores whatever service state was there before.
        impl.mServiceState.update {
            ClockingServiceState.UnsuccessfulClock(state.result)
        }
    }
}
