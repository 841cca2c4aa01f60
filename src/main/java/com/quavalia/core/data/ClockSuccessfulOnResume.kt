/*
 * Handles resuming after a successful clock as a state-machine transition. It first saves the
 * direction of the mode being left into the workflow configuration. It then switches the clocking
 * state to the requested mode, with a restored or default direction. Finally it picks the next
 * waiting state by mode. The saves must run before the clocking-state update, because their checks
 * read the old mode from mClockingState.value, and after the update that value would hold the new
 * mode.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Resumes clocking after a successful clock: remembers the direction of the mode being left, restores the
 * direction for the new mode and moves to the weight or authentication waiting state.
 */
class ClockSuccessfulOnResume(
    private val impl: ClockingServiceImpl,
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ClockSuccessful>
) :
    (State.ClockSuccessful, Event.OnResumeClocking) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        state: State.ClockSuccessful,
        event: Event.OnResumeClocking
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Leaving TimeAttendance for any other mode saves the current direction as
        // lastAttendanceDirection; the JobCosting check below does the same for
        // lastJobCostingDirection.
        if (impl.mClockingState.value.clockMode is ClockMode.TimeAttendance && event.mode !is ClockMode.TimeAttendance) {
            impl.mWorkflowConfiguration.update { config ->
                config.copy(lastAttendanceDirection = impl.mClockingState.value.clockDirection)
            }
        }
        if (impl.mClockingState.value.clockMode is ClockMode.JobCosting && event.mode !is ClockMode.JobCosting) {
            impl.mWorkflowConfiguration.update { config ->
                config.copy(lastJobCostingDirection = impl.mClockingState.value.clockDirection)
            }
        }
        // Example: the current mode is JobCosting with direction D and the event asks for
        // TimeAttendance. D was just saved as lastJobCostingDirection, and the new direction
        // becomes lastAttendanceDirection. Resuming in the same mode keeps D.
        impl.mClockingState.update { clockingState ->
            clockingState.copy(
                clockMode = event.mode,
                clockDirection =
                if (event.mode == ClockMode.TimeAttendance) {
                    if (clockingState.clockMode != event.mode) {
                        impl.mWorkflowConfiguration.value.lastAttendanceDirection
                    } else {
                        clockingState.clockDirection
                    }
                } else if (event.mode == ClockMode.JobCosting) {
                    if (clockingState.clockMode != event.mode) {
                        impl.mWorkflowConfiguration.value.lastJobCostingDirection
                    } else {
                        clockingState.clockDirection
                    }
                } else {
                    // Any other mode, such as Weighing, always gets Mark.
                    ClockDirection.Mark
                }
            )
        }
        // Weighing waits for weight readiness; every other mode waits for an authentication
        // result.
        return if (event.mode is ClockMode.Weighing) {
            with(stateBuilder) { state.transitionTo(State.AwaitingWeightReady) }
        } else {
            with(stateBuilder) { state.transitionTo(State.AwaitingAuthenticationResult) }
        }
    }
}
