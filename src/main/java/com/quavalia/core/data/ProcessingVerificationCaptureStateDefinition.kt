/*
 * Sets up the ProcessingVerificationCapture state, which publishes a processing status and turns
 * the capture into an outcome. A success counts only if its authenticator type is in the state's
 * activeAuthenticators. Otherwise the machine falls back to AwaitingUnitVerification with the same
 * set, and that state's onEnter publishes the awaiting status again. A failure goes straight to
 * VerificationFailure, and leaving clocking mode returns to Idle with StopAuthenticators.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class ProcessingVerificationCaptureStateDefinition(
    private val impl: EmployeeAuthServiceImpl,) : (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.ProcessingVerificationCapture>) -> Unit {

    @Suppress("ktlint")
    override fun invoke(p1: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.ProcessingVerificationCapture>) {
        p1.onEnter {
            // The published status is a fixed object with no authenticator list, unlike the
            // awaiting status.
            impl.mState.update {
                AuthenticationServiceState.ProcessingVerificationCapture
            }
        }

        p1.on<EmployeeAuthServiceImpl.Event.OnLeaveClockingMode> {
            Timber.d("Event: $it")
            with(p1) {
                this@on.transitionTo(
                    EmployeeAuthServiceImpl.State.Idle,
                    EmployeeAuthServiceImpl.SideEffect.StopAuthenticators
                )
            }
        }
        p1.on<EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationSuccess> {
            Timber.d("Event: $it")

            with(p1) {
                // Example: if the active set holds types A and B, a success from B reaches
                // VerificationSuccess with employee, timestamp and B, while a success from C goes
                // back to awaiting.
                if (this@on.activeAuthenticators.contains(it.authenticatorType)) {
                    this@on.transitionTo(
                        EmployeeAuthServiceImpl.State.VerificationSuccess(it.employee, it.timestamp, it.authenticatorType ),
                    )
                } else {
                    // Success from an authenticator that is not active: keep waiting
                    this@on.transitionTo(
                        EmployeeAuthServiceImpl.State.AwaitingUnitVerification(
                            activeAuthenticators = this@on.activeAuthenticators,

                            )
                    )
                }
            }
        }
        // Unlike success, a failure is not checked against the active set, so a failure from any
        // authenticator type ends the capture.
        p1.on<EmployeeAuthServiceImpl.Event.OnAuthenticatorVerificationFailure> {
            Timber.d("Event: $it")
            with(p1) {
                this@on.transitionTo(
                    EmployeeAuthServiceImpl.State.VerificationFailure(it.reason, it.authenticatorType)
                )
            }
        }
    }
}
