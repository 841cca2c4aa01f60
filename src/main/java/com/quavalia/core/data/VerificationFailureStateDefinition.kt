/*
 * Configures the VerificationFailure state in the machine graph. It registers an entry action that
 * publishes the failure and an OnAcknowledgeResult handler that acknowledges both authenticators
 * and returns to Idle.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

internal class VerificationFailureStateDefinition(private val employeeAuthServiceImpl: EmployeeAuthServiceImpl) :
    (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.VerificationFailure>) -> Unit {
    override fun invoke(stateDefinition: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.VerificationFailure>) {
        // The entry action runs each time the machine enters this state.
        stateDefinition.onEnter(VerificationFailureOnEnter(employeeAuthServiceImpl))

        // The handler gets this same builder because it can only build its transition through it.
        stateDefinition.on<EmployeeAuthServiceImpl.Event.OnAcknowledgeResult>(
            VerificationFailureOnAcknowledge(
                employeeAuthServiceImpl,
                stateDefinition
            )
        )
    }
}
