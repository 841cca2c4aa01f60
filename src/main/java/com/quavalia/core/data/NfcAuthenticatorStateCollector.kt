/*
 * Receives states emitted by the NFC authenticator and turns the verification states into events
 * on the service's state machine, tagging each result with AuthenticatorType.NFC. Processing
 * becomes OnAuthenticatorProcessing, a failure forwards its reason, and a success forwards the
 * employee and timestamp.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.authenticator.AuthenticatorType
import kotlinx.coroutines.flow.FlowCollector

internal class NfcAuthenticatorStateCollector(private val service: EmployeeAuthServiceImpl) :
    FlowCollector<AuthenticatorState> {
    override suspend fun emit(value: AuthenticatorState) {
        // Every other AuthenticatorState is ignored by the empty else branch, so only verification
        // outcomes produce events.
        when (value) {
            AuthenticatorState.VerificationCaptureProcessing -> {
                service.mStateMachine.transition(EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing)
            }

            is AuthenticatorState.VerificationCaptureFailure -> {
                service.mStateMachine.transition(
                    EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationFailure(
                        value.reason,
                        AuthenticatorType.NFC
                    )
                )
            }

            is AuthenticatorState.VerificationCaptureSuccess -> {
                service.mStateMachine.transition(
                    EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationSuccess(
                        value.employee,
                        value.timestamp,
                        AuthenticatorType.NFC
                    )
                )
            }
            else -> {}
        }
    }
}
