/*
 * Turns each authentication service state into an event on the clocking state machine. Processing,
 * success and failure each fire one transition, copying the employee, timestamp, authenticator
 * type or failure reason into the event. Any other state fires nothing, so the machine moves only
 * on these three outcomes.
 */
package com.quavalia.core.data

import com.quavalia.core.data.ClockingServiceImpl.Event.OnAuthenticationFailure
import com.quavalia.core.data.ClockingServiceImpl.Event.OnAuthenticationProcessing
import com.quavalia.core.data.ClockingServiceImpl.Event.OnAuthenticationSuccess
import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import com.quavalia.core.domain.authenticator.AuthenticationServiceState.AuthenticationFailure
import com.quavalia.core.domain.authenticator.AuthenticationServiceState.AuthenticationSuccess
import com.quavalia.core.domain.authenticator.AuthenticationServiceState.ProcessingVerificationCapture
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that observes the authentication service state and fires state-machine events.
 */
class AuthenticationStateCollector(
    private val service: ClockingServiceImpl
) : FlowCollector<AuthenticationServiceState> {
    override suspend fun emit(value: AuthenticationServiceState) {
        // The else branch drops every other AuthenticationServiceState, so a new subtype has no
        // effect until it gets its own branch here.
        when (value) {
            is ProcessingVerificationCapture -> service.mStateMachine.transition(OnAuthenticationProcessing)

            is AuthenticationSuccess -> {
                service.mStateMachine.transition(
                    OnAuthenticationSuccess(
                        employee = value.employee,
                        timestamp = value.timestamp,
                        authenticatorType = value.authenticatorType
                    )
                )
            }

            is AuthenticationFailure -> {
                // The state's reason becomes the event's error field.
                service.mStateMachine.transition(
                    OnAuthenticationFailure(
                        error = value.reason,
                        authenticatorType = value.authenticatorType
                    )
                )
            }

            else -> Unit
        }
    }
}
