/*
 * Configures the VerificationSuccess state in the machine graph. It registers an entry action that
 * publishes the success and an OnAcknowledgeResult handler that acknowledges both authenticators
 * and returns to Idle.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

internal class VerificationSuccessStateDefinition(private val employeeAuthServiceImpl: EmployeeAuthServiceImpl) :
    (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.VerificationSuccess>) -> Unit {
    override fun invoke(stateDefinition: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.VerificationSuccess>) {
        // The entry action runs each time the machine enters this state.
        stateDefinition.onEnter(VerificationSuccessOnEnter(employeeAuthServiceImpl))

        // The handler gets this same builder because it can only build its transition through it.
        stateDefinition.on<EmployeeAuthServiceImpl.Event.OnAcknowledgeResult>(
            VerificationSuccessOnAcknowledge(
                employeeAuthServiceImpl,
                stateDefinition
            )
        )
    }
}
