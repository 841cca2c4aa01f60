/*
 * Handles a suspend-clocking event while an authentication result is awaited by returning a
 * transition to Idle. It touches no service itself, leaving teardown to Idle's enter action, which
 * stops weighing and leaves clocking mode.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class AwaitingAuthenticationSuspendTransition(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingAuthenticationResult>,
) : (State.AwaitingAuthenticationResult, Event.OnSuspendClocking) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        from: State.AwaitingAuthenticationResult,
        event: Event.OnSuspendClocking,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        return with(stateBuilder) { from.transitionTo(State.Idle) }
    }
}
