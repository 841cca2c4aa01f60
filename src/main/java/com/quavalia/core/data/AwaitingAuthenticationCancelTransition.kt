/*
 * Handles a cancel-weighing event while an authentication result is awaited: it asks the weighing
 * service to cancel the current attempt, then returns a transition back to AwaitingWeightReady,
 * whose enter action starts weighing again.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class AwaitingAuthenticationCancelTransition(
    private val service: ClockingServiceImpl,
    private val stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingAuthenticationResult>,
) : (State.AwaitingAuthenticationResult, Event.OnCancelWeighingAttempt) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(
        from: State.AwaitingAuthenticationResult,
        event: Event.OnCancelWeighingAttempt,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Cancellation runs before the transition is built, so the weighing service has dropped
        // the attempt before the machine moves on.
        service.weighingService.cancelWeighingAttempt()
        return with(stateBuilder) { from.transitionTo(State.AwaitingWeightReady) }
    }
}
