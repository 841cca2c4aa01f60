/*
 * Handles a resume-clocking event from Idle. It first saves the current direction of a
 * TimeAttendance or JobCosting mode that is being left. It then writes the new mode and a
 * direction chosen for it into the clocking state, and finally picks the next state: Weighing goes
 * to AwaitingWeightReady, and every other mode goes straight to AwaitingAuthenticationResult.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.tinder.StateMachine
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class IdleResumeTransition(
    private val service: ClockingServiceImpl,
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Idle>,
) : (State.Idle, Event.OnResumeClocking) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        from: State.Idle,
        event: Event.OnResumeClocking,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Leaving TimeAttendance for another mode stores its current direction in the workflow
        // configuration so a later return can restore it; the JobCosting check below does the same
        // for its own field.
        if (service.mClockingState.value.clockMode is ClockMode.TimeAttendance && event.mode !is ClockMode.TimeAttendance) {
            service.mWorkflowConfiguration.update { it.copy(lastAttendanceDirection = service.mClockingState.value.clockDirection) }
        }
        if (service.mClockingState.value.clockMode is ClockMode.JobCosting && event.mode !is ClockMode.JobCosting) {
            service.mWorkflowConfiguration.update { it.copy(lastJobCostingDirection = service.mClockingState.value.clockDirection) }
        }
        // The direction is chosen per mode. For example, switching from JobCosting to
        // TimeAttendance restores lastAttendanceDirection, resuming TimeAttendance while already
        // in it keeps the current direction, and any other mode is forced to Mark. The old value
        // that getAndUpdate returns is not used.
        service.mClockingState.getAndUpdate {
            it.copy(
                clockMode = event.mode,
                clockDirection =
                    when (event.mode) {
                        ClockMode.TimeAttendance ->
                            if (it.clockMode != event.mode) {
                                service.mWorkflowConfiguration.value.lastAttendanceDirection
                            } else {
                                it.clockDirection
                            }

                        ClockMode.JobCosting ->
                            if (it.clockMode != event.mode) {
                                service.mWorkflowConfiguration.value.lastJobCostingDirection
                            } else {
                                it.clockDirection
                            }

                        else -> ClockDirection.Mark
                    },
            )
        }
        return if (event.mode is ClockMode.Weighing) {
            with(stateBuilder) { from.transitionTo(State.AwaitingWeightReady) }
        } else {
            with(stateBuilder) { from.transitionTo(State.AwaitingAuthenticationResult) }
        }
    }
}
