/*
 * Runs when the machine enters VerificationFailure and publishes an AuthenticationFailure to the
 * service's mState flow, built from the state's reason and authenticator type.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import kotlinx.coroutines.flow.update

internal class VerificationFailureOnEnter(
    private val employeeAuthServiceImpl: EmployeeAuthServiceImpl,
) :
    (EmployeeAuthServiceImpl.State.VerificationFailure, EmployeeAuthServiceImpl.Event) -> Unit {
    override fun invoke(state: EmployeeAuthServiceImpl.State.VerificationFailure, event: EmployeeAuthServiceImpl.Event) {
        // The new value ignores the previous one, because every field comes from the entered
        // state.
        employeeAuthServiceImpl.mState.update {
            AuthenticationServiceState.AuthenticationFailure(
                state.reason,
                state.authenticatorType
            )
        }
    }
}
