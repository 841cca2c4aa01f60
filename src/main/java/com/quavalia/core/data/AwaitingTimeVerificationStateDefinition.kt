/*
 * Sets up the AwaitingTimeVerification state of the employee auth state machine. Each handler
 * lives in its own class: the enter action gets the service impl, and the handlers for leaving
 * clocking mode and for authenticator processing get the state builder p1 itself.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

internal class AwaitingTimeVerificationStateDefinition(
    private val impl: EmployeeAuthServiceImpl,
) : (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingTimeVerification>) -> Unit {

    @Suppress("ktlint")
    override fun invoke(p1: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingTimeVerification>) {
        p1.onEnter(AwaitingTimeVerificationOnEnter(impl))
        p1.on<EmployeeAuthServiceImpl.Event.OnLeaveClockingMode>(AwaitingTimeVerificationOnLeaveClockingMode(p1))
        p1.on<EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing>(AwaitingTimeVerificationOnAuthenticatorProcessing(p1))
    }
}
