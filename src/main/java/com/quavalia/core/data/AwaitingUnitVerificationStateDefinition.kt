/*
 * Sets up the AwaitingUnitVerification state. On entry it publishes an awaiting-result status with
 * the state's active authenticators. Leaving clocking mode goes to Idle with StopAuthenticators,
 * and authenticator processing goes to ProcessingVerificationCapture with the same authenticator
 * set. The with(p1) blocks bring the builder into scope so transitionTo can be called on the
 * current state through this@on.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class AwaitingUnitVerificationStateDefinition(
    private val impl: EmployeeAuthServiceImpl,
) : (StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingUnitVerification>) -> Unit {

    @Suppress("ktlint")
    override fun invoke(p1: StateMachine.GraphBuilder<EmployeeAuthServiceImpl.State, EmployeeAuthServiceImpl.Event, EmployeeAuthServiceImpl.SideEffect>.StateDefinitionBuilder<EmployeeAuthServiceImpl.State.AwaitingUnitVerification>) {

        p1.onEnter {
            // Inside onEnter, this is the state just entered, so its activeAuthenticators are
            // copied into the published status and the previous mState value is dropped.
            impl.mState.update {
                AuthenticationServiceState.AwaitingAuthenticationResult(
                    activeAuthenticators = this.activeAuthenticators
                )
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
        // No side effect is requested here, and the active set is carried forward so the capture
        // state can check which authenticator reports a result.
        p1.on<EmployeeAuthServiceImpl.Event.OnAuthenticatorProcessing>{
            with(p1) {
                this@on.transitionTo(
                    EmployeeAuthServiceImpl.State.ProcessingVerificationCapture(activeAuthenticators = this@on.activeAuthenticators)
                )
            }
        }
    }
}
