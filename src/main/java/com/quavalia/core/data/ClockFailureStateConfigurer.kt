/*
 * Configures the failure state of the clocking state machine. It installs an enter action and
 * registers a handler for resume-clocking events, and that handler picks the next state. The
 * handler gets the same state builder so it can build the transition.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.Event.OnResumeClocking
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.quavalia.core.data.ClockingServiceImpl.State.ClockFailure
import com.tinder.StateMachine

/**
 * State configurator for the [ClockFailure] state.
 *
 * Installs the enter action and the [OnResumeClocking] transition handler.
 */
class ClockFailureStateConfigurer(
    private val service: ClockingServiceImpl
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<ClockFailure>) -> Unit {
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<ClockFailure>) {
        stateBuilder.onEnter(ClockFailureEnterAction(service))
        val on = ClockFailureResumeHandler(service, stateBuilder)
        // Matcher.any matches every OnResumeClocking event, whatever its mode.
        stateBuilder.on(StateMachine.Matcher.any<Event, OnResumeClocking>(), on)
    }
}
