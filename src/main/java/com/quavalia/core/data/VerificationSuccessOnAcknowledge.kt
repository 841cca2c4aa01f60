/*
 * Handles OnAcknowledgeResult while the machine is in VerificationSuccess. After logging the
 * event, it acknowledges the capture on both the NFC and the face authenticator and then returns
 * the machine to Idle with no side effect.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

internal class VerificationSuccessOnAcknowledge(
    private val employeeAuthServiceImpl: EmployeeAuthServiceImpl,
    private val stateDefinition: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.VerificationSuccess>,
) :
    (
    EmployeeAuthServiceImpl.State.VerificationSuccess,
    EmployeeAuthServiceImpl.Event.OnAcknowledgeResult
) -> StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.VerificationSuccess,
        event: EmployeeAuthServiceImpl.Event.OnAcknowledgeResult
    ): StateMachine.Graph.State.TransitionTo<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.SideEffect> {
        Timber.d("Event: $event")
        // Both authenticators are acknowledged no matter which one verified the employee, and this
        // happens before the state changes.
        employeeAuthServiceImpl.nfcAuthenticator.acknowledgeCapture()
        employeeAuthServiceImpl.faceAuthenticator.acknowledgeCapture()
        // with brings the state definition builder into scope, because transitionTo is defined on
        // it.
        return with(stateDefinition) { state.transitionTo(EmployeeAuthServiceImpl.State.Idle) }
    }
}
