/*
 * Reacts to OnAuthenticatorProcessing in AwaitingTimeVerification by moving the machine to
 * ProcessingVerificationCapture. The authenticators active in the awaiting state are handed on
 * unchanged, so the processing state still knows which ones are running.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

internal class AwaitingTimeProcessingTransition (private val stateBuilder: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingTimeVerification>) : (EmployeeAuthServiceImpl.State.AwaitingTimeVerification, EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing) -> StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.AwaitingTimeVerification,
        event: EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing
    ): StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
        return with(stateBuilder) {
            // No side effect is passed, so this transition neither starts nor stops any
            // authenticator, and the event is not logged here.
            state.transitionTo(
                EmployeeAuthServiceImpl.State.ProcessingVerificationCapture(
                    state.activeAuthenticators
                )
            )
        }
    }

}
