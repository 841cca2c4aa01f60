/*
 * Handles OnLeaveClockingMode while the service waits for time-based verification. The Tinder
 * state machine calls invoke with the current state and event. It returns a transition back to
 * Idle with the StopAuthenticators side effect, so the authenticators started on entering time
 * mode are asked to shut down.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

internal class AwaitingTimeLeaveTransition(private val stateBuilder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingTimeVerification>) : (EmployeeAuthServiceImpl.State.AwaitingTimeVerification, EmployeeAuthServiceImpl.Event.OnLeaveClockingMode) -> StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.AwaitingTimeVerification,
        event: EmployeeAuthServiceImpl.Event.OnLeaveClockingMode
    ): StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
        Timber.d("Event: $event")
        return with(stateBuilder) {
            // Idle takes no arguments, so the state's active authenticator list is not carried
            // over.
            state.transitionTo(
                EmployeeAuthServiceImpl.State.Idle,
                EmployeeAuthServiceImpl.SideEffect.StopAuthenticators
            )
        }
    }

}
