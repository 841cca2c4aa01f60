/*
 * Transition handler that moves a processing attempt into ClockSuccessful, copying the record and
 * employee fields from the success event; ClockSuccessfulOnEnter later reads those same fields
 * from the state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

/**
 * Updates the system to transition into the successful clocking state.
 */
class ProcessingAttemptOnSuccess(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ProcessingClockingAttempt>
) :
    (State.ProcessingClockingAttempt, Event.OnClockProcessingSuccess) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        state: State.ProcessingClockingAttempt,
        event: Event.OnClockProcessingSuccess
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Fields are copied positionally, in the same order as in ClockSuccessfulOnEnter's
        // SuccessfulClock call; with(stateBuilder) is needed because transitionTo is a builder
        // member.
        return with(stateBuilder) {
            state.transitionTo(
                State.ClockSuccessful(
                    event.recordId,
                    event.employeeId,
                    event.employeeNumber,
                    event.employeeFirstName,
                    event.employeeLastName,
                    event.status,
                )
            )
        }
    }
}
