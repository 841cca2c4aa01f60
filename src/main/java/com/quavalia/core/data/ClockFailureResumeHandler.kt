/*
 * Resumes clocking after a failure. When the resume event switches away from time attendance or
 * job costing, the direction used in the mode being left is saved into the workflow configuration.
 * The clocking state then takes the new mode and a matching direction, and the machine moves to
 * the weight step or the authentication step. The saved directions are read back when a mode is
 * entered again, so both configuration updates must run before the clocking state update.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.Event.OnResumeClocking
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.data.ClockingServiceImpl.State.AwaitingAuthenticationResult
import com.quavalia.core.data.ClockingServiceImpl.State.AwaitingWeightReady
import com.quavalia.core.data.ClockingServiceImpl.State.ClockFailure
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockingState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Transition handler for the [ClockFailure] state.
 *
 * Handles [OnResumeClocking]: remembers the last direction of the mode being left,
 * updates the mode and direction of the active [ClockingState], and transitions
 * to the weight or authentication step.
 */
class ClockFailureResumeHandler(
    private val service: ClockingServiceImpl,
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<ClockFailure>
) : (ClockFailure, OnResumeClocking) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(clockFailure: ClockFailure, resume: OnResumeClocking): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $resume")
        // The direction is saved only when the mode is actually left; resuming in the same mode
        // keeps the current direction and needs no save.
        if (service.mClockingState.value.clockMode is ClockMode.TimeAttendance
            && resume.mode !is ClockMode.TimeAttendance) {
            service.mWorkflowConfiguration.update {
                it.copy(
                    lastAttendanceDirection = service.mClockingState.value.clockDirection,
                )
            }
        }
        if (service.mClockingState.value.clockMode is ClockMode.JobCosting
            && resume.mode !is ClockMode.JobCosting) {
            service.mWorkflowConfiguration.update {
                it.copy(
                    lastJobCostingDirection = service.mClockingState.value.clockDirection,
                )
            }
        }
        // Modes other than time attendance and job costing, such as weighing, always get the Mark
        // direction.
        service.mClockingState.update {
            it.copy(
                clockMode = resume.mode,
                clockDirection = when (resume.mode) {
                    ClockMode.TimeAttendance -> {
                        // For example, going from job costing to time attendance restores
                        // lastAttendanceDirection, while resuming time attendance again keeps the
                        // current direction.
                        if (it.clockMode != resume.mode) {
                            service.mWorkflowConfiguration.value.lastAttendanceDirection
                        } else {
                            it.clockDirection
                        }
                    }

                    ClockMode.JobCosting -> {
                        if (it.clockMode != resume.mode) {
                            service.mWorkflowConfiguration.value.lastJobCostingDirection
                        } else {
                            it.clockDirection
                        }
                    }

                    else -> ClockDirection.Mark
                }
            )
        }
        // Weighing resumes at the weight step; every other mode goes straight to awaiting the
        // authentication result.
        return with(stateBuilder) {
            when (resume.mode) {
                is ClockMode.Weighing -> clockFailure.transitionTo(AwaitingWeightReady)
                else -> clockFailure.transitionTo(AwaitingAuthenticationResult)
            }
        }
    }
}
