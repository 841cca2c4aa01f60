/*
 * Builds the ProcessingClockingAttempt state's definition: entering it starts the attempt's work,
 * and the success and failure events, the only two registered here, lead to ClockSuccessful or
 * ClockFailure.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine

/**
 * Defines behaviour for the system whilst in the ProcessingClockingAttempt state.
 */
class ProcessingAttemptState(private val impl: ClockingServiceImpl) :
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ProcessingClockingAttempt>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ProcessingClockingAttempt>) =
        with(builder) {
            onEnter(ProcessingAttemptOnEnter(impl))
            // Each handler receives this builder so it can call transitionTo from outside the
            // definition block.
            on<Event.OnClockProcessingSuccess>(
                ProcessingAttemptOnSuccess(this)
            )
            on<Event.OnClockProcessingFailure>(
                ProcessingAttemptOnFailure(this)
            )
        }
}
