/*
 * Builds the AwaitingWeightReady node of the clocking state graph by registering its enter action
 * and two exits: suspend to Idle, and weight ready to AwaitingAuthenticationResult.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine

// AwaitingWeightReady

internal class AwaitingWeightReadyStateConfig(
    private val service: ClockingServiceImpl,
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingWeightReady>) -> Unit {
    override fun invoke(
        stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AwaitingWeightReady>,
    ) = stateBuilder.run {
        onEnter(AwaitingWeightReadyEnterAction(service))
        // Each transition gets the same builder because transitionTo is a member of it and can
        // only be called in its scope.
        on<Event.OnSuspendClocking>(AwaitingWeightReadySuspendTransition(stateBuilder))
        on<Event.OnWeightReady>(AwaitingWeightReadyWeightReadyTransition(stateBuilder))
    }
}
