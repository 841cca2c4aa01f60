/*
 * Handles OnEnterUnitBasedClockMode from Idle by moving the service to AwaitingUnitVerification
 * and requesting StartAuthenticators. Both receive service.mUnitAuthenticators, which
 * UnitAuthenticatorsCollector keeps updated, as it stands when the event arrives.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

internal class IdleUnitClockModeTransition(private val stateBuilder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>, private val service: EmployeeAuthServiceImpl) : (EmployeeAuthServiceImpl.State.Idle, EmployeeAuthServiceImpl.Event.OnEnterUnitBasedClockMode) -> StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.Idle,
        event: EmployeeAuthServiceImpl.Event.OnEnterUnitBasedClockMode
    ): StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
        Timber.d("Event: $event")
        return with(stateBuilder) {
            // An empty list, from a None method, still enters AwaitingUnitVerification and issues
            // StartAuthenticators with that empty list.
            state.transitionTo(
                EmployeeAuthServiceImpl.State.AwaitingUnitVerification(service.mUnitAuthenticators),
                EmployeeAuthServiceImpl.SideEffect.StartAuthenticators(service.mUnitAuthenticators)
            )
        }
    }
}
