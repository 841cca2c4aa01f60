package com.quavalia.core.data

import com.tinder.StateMachine

/**
 * Defines Idle: it publishes Idle on entry and handles only the two clock-mode events. This
 * builder defines no transition for any other event.
 */
internal class IdleStateDefinition(private val service: EmployeeAuthServiceImpl) : (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>) {
        builder.onEnter(IdleOnEnterAction(service))
        // The builder is passed along because each transition calls transitionTo within its scope.
        builder.on<EmployeeAuthServiceImpl.Event.OnEnterTimeBasedClockMode>(
            IdleTimeClockModeTransition(
                builder,
                service
            )
        )
        builder.on<EmployeeAuthServiceImpl.Event.OnEnterUnitBasedClockMode>(
            IdleUnitClockModeTransition(
                builder,
                service
            )
        )
    }
}
