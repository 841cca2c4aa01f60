/*
 * Entry action for the idle state: logs the state and publishes AuthenticatorState.Idle through
 * the implementation's shared mState flow, ignoring the triggering event.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class IdleOnEnter(
    private val impl: NfcAuthenticatorImpl
) :
    Function2<State.Idle, Event, Unit> {
    override fun invoke(state: State.Idle, event: Event) {
        Timber.d("State: $state")
        // The update lambda ignores the previous value, so any earlier state is replaced by Idle.
        impl.mState.update { AuthenticatorState.Idle }
    }

}
