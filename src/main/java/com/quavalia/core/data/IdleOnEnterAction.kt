/*
 * Runs on every entry into the service's Idle state, whatever event caused it. It logs the state
 * and resets the public mState flow to AuthenticationServiceState.Idle.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticationServiceState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class IdleOnEnterAction(private val service: EmployeeAuthServiceImpl) : (EmployeeAuthServiceImpl.State.Idle, EmployeeAuthServiceImpl.Event) -> Unit {
    override fun invoke(state: EmployeeAuthServiceImpl.State.Idle, event: EmployeeAuthServiceImpl.Event) {
        Timber.d("State: $state")
        service.mState.update { AuthenticationServiceState.Idle }
    }
}
