/*
 * Moves the machine from AwaitingWeightReady to AwaitingAuthenticationResult when a weight-ready
 * event arrives. The event is only logged and not stored. Entering the next state stops weighing
 * and switches authentication according to the stored clock mode.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class AwaitingWeightReadyWeightReadyTransition(
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingWeightReady>,
) : (State.AwaitingWeightReady, Event.OnWeightReady) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        from: State.AwaitingWeightReady,
        event: Event.OnWeightReady,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        return with(stateBuilder) { from.transitionTo(State.AwaitingAuthenticationResult) }
    }
}
