/*
 * Handles OnEnterTimeBasedClockMode from Idle by moving the service to AwaitingTimeVerification
 * and requesting StartAuthenticators. Both receive service.mTimeAuthenticators, the list that
 * TimeAuthenticatorsCollector keeps updated, as it stands when the event arrives.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

internal class IdleTimeClockModeTransition(private val stateBuilder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.Idle>, private val service: EmployeeAuthServiceImpl) : (EmployeeAuthServiceImpl.State.Idle, EmployeeAuthServiceImpl.Event.OnEnterTimeBasedClockMode) -> StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.Idle,
        event: EmployeeAuthServiceImpl.Event.OnEnterTimeBasedClockMode
    ): StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
        Timber.d("Event: $event")
        // transitionTo is a member extension of the state builder
        return with(stateBuilder) {
            // If the configured method maps to None, the list is empty. The machine still enters
            // AwaitingTimeVerification, and StartAuthenticators is issued with an empty list.
            state.transitionTo(
                EmployeeAuthServiceImpl.State.AwaitingTimeVerification(service.mTimeAuthenticators),
                EmployeeAuthServiceImpl.SideEffect.StartAuthenticators(service.mTimeAuthenticators),
            )
        }
    }
}
