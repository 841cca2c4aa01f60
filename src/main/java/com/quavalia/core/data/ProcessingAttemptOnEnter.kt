/*
 * On entering the processing state, publishes ProcessingClockingAttempt as the service state, then
 * starts the attempt's work as a coroutine in the service's scope.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Called immediately when the system starts processing a clocking attempt.
 */
class ProcessingAttemptOnEnter(private val impl: ClockingServiceImpl) :
    (State.ProcessingClockingAttempt, Event) -> Unit {
    override fun invoke(state: State.ProcessingClockingAttempt, event: Event) {
        Timber.d("State: $state")
        impl.mServiceState.update {
            ClockingServiceState.ProcessingClockingAttempt
        }
        // launch returns at once, so onEnter finishes without waiting for the work; the service
        // state was already set before the coroutine was started.
        impl.mScope.launch(block = ProcessingAttemptWork(impl, state))
    }
}
