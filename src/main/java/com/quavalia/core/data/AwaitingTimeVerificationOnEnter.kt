/*
 * Runs on every entry into AwaitingTimeVerification, whatever event led there. It publishes
 * AwaitingAuthenticationResult with the state's active authenticators to the service's mState
 * flow, so observers see which authenticators are awaiting a result.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class AwaitingTimeVerificationOnEnter(private val service: EmployeeAuthServiceImpl) : (EmployeeAuthServiceImpl.State.AwaitingTimeVerification, EmployeeAuthServiceImpl.Event) -> Unit {
    override fun invoke(
        state: EmployeeAuthServiceImpl.State.AwaitingTimeVerification,
        event: EmployeeAuthServiceImpl.Event
    ) {
        Timber.d("State: $state")
        service.mState.update { AuthenticationServiceState.AwaitingAuthenticationResult(state.activeAuthenticators) }
    }
}
