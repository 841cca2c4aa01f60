/*
 * Receives states emitted by the face authenticator and turns the verification states into events
 * on the service's state machine, tagging each result with AuthenticatorType.FACE. Processing
 * becomes OnAuthenticatorProcessing, a failure forwards its reason, and a success forwards the
 * employee and timestamp.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.AuthenticatorType
import kotlinx.coroutines.flow.FlowCollector

internal class FaceAuthenticatorStateCollector(private val service: EmployeeAuthServiceImpl) :
    FlowCollector<AuthenticatorState> {
    override suspend fun emit(value: AuthenticatorState) {
        // Any other AuthenticatorState falls into the empty else branch and is dropped, so only
        // verification outcomes reach the service.
        when (value) {
            // VerificationCaptureProcessing is matched by equality rather than with is, so it
            // carries no data to forward.
            AuthenticatorState.VerificationCaptureProcessing -> {
                service.mStateMachine.transition(EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing)
            }

            is AuthenticatorState.VerificationCaptureFailure -> {
                service.mStateMachine.transition(
                    EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationFailure(
                        value.reason,
                        AuthenticatorType.FACE
                    )
                )
            }

            is AuthenticatorState.VerificationCaptureSuccess -> {
                service.mStateMachine.transition(
                    EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationSuccess(
                        value.employee,
                        value.timestamp,
                        AuthenticatorType.FACE
                    )
                )
            }
            else -> {}
        }
    }
}
