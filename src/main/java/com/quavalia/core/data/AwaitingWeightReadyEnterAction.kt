/*
 * Runs on entry to AwaitingWeightReady, reached from Idle in Weighing mode or after a cancelled
 * weighing attempt: it publishes the Idle service state and starts weighing.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class AwaitingWeightReadyEnterAction(
    private val service: ClockingServiceImpl,
) : (State.AwaitingWeightReady, Event) -> Unit {
    override fun invoke(
        state: State.AwaitingWeightReady,
        event: Event,
    ) {
        Timber.d("State: $state")
        service.mServiceState.update { ClockingServiceState.Idle }
        service.weighingService.startWeighing()
    }
}
