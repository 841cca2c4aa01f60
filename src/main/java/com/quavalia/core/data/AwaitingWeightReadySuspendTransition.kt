/*
 * Handles a suspend-clocking event while waiting for a weight by returning a transition to Idle.
 * Weighing is not stopped here because Idle's enter action stops it and leaves clocking mode; it
 * matches the suspend handling in AwaitingAuthenticationResult.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class AwaitingWeightReadySuspendTransition(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingWeightReady>,
) : (State.AwaitingWeightReady, Event.OnSuspendClocking) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        from: State.AwaitingWeightReady,
        event: Event.OnSuspendClocking,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        return with(stateBuilder) { from.transitionTo(State.Idle) }
    }
}
