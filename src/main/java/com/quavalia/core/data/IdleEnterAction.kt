/*
 * Runs on entry to Idle, the target of both suspend transitions: it publishes the Idle service
 * state, stops weighing and takes the authentication service out of clocking mode while clocking
 * is suspended.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockingServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class IdleEnterAction(
    private val service: ClockingServiceImpl,
) : (State.Idle, Event) -> Unit {
    override fun invoke(
        state: State.Idle,
        event: Event,
    ) {
        Timber.d("State: $state")
        service.mServiceState.update { ClockingServiceState.Idle }
        service.weighingService.stopWeighing()
        service.authenticationService.leaveClockingMode()
    }
}
