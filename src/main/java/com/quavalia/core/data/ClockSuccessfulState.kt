/*
 * Builds the ClockSuccessful state's definition: an enter handler, plus a handler for
 * OnResumeClocking, the one event this definition reacts to.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine

/**
 * Defines what the system should do whilst in the ClockSuccessful state.
 */
class ClockSuccessfulState(private val impl: ClockingServiceImpl) :
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ClockSuccessful>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.ClockSuccessful>) =
        with(builder) {
            onEnter(ClockSuccessfulOnEnter(impl))
            // The builder itself is passed in because transitionTo can only be called within its
            // scope.
            on<Event.OnResumeClocking>(ClockSuccessfulOnResume(impl, this))
        }
}
