/*
 * Builds the Idle node of the clocking state graph by registering its enter action and a single
 * transition for resume events. Idle has no other exit, so this node handles no other event.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event
import com.quavalia.core.data.ClockingServiceImpl.SideEffect
import com.quavalia.core.data.ClockingServiceImpl.State
import com.tinder.StateMachine

// Idle

internal class IdleStateConfig(
    private val service: ClockingServiceImpl,
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Idle>) -> Unit {
    override fun invoke(
        stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Idle>,
    ) = stateBuilder.run {
        onEnter(IdleEnterAction(service))
        on<Event.OnResumeClocking>(IdleResumeTransition(service, stateBuilder))
    }
}
