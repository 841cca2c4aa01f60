/*
 * Runs when the machine enters VerificationSuccess. It logs the state and publishes an
 * AuthenticationSuccess to the service's mState flow, built from the state's employee, timestamp
 * and authenticator type.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class VerificationSuccessOnEnter(
    private val employeeAuthServiceImpl: EmployeeAuthServiceImpl,
) :
    (EmployeeAuthServiceImpl.State.VerificationSuccess, EmployeeAuthServiceImpl.Event) -> Unit {
    override fun invoke(state: EmployeeAuthServiceImpl.State.VerificationSuccess, event: EmployeeAuthServiceImpl.Event) {
        Timber.d("State: $state")
        // The new value ignores the previous one, because every field comes from the entered
        // state.
        employeeAuthServiceImpl.mState.update {
            AuthenticationServiceState.AuthenticationSuccess(
                state.employee,
                state.timestamp,
                state.authenticatorType
            )
        }
    }
}
