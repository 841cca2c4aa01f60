/*
 * Transition handler that moves a processing attempt into ClockFailure, carrying the event's
 * result into the new state, where ClockFailureOnEnter reads it as state.result.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

/**
 * Updates the system to transition into the unsuccessful clocking state.
 */
class ProcessingAttemptOnFailure(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ProcessingClockingAttempt>
) :
    (State.ProcessingClockingAttempt, Event.OnClockProcessingFailure) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        state: State.ProcessingClockingAttempt,
        event: Event.OnClockProcessingFailure
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // with(stateBuilder) brings the builder into scope so that transitionTo, a builder member,
        // can be called; the transition carries no side effect.
        return with(stateBuilder) {
            state.transitionTo(
                State.ClockFailure(
                    event.result
                )
            )
        }
    }
}
