/*
 * Runs when the machine enters the initial state: publishes Disabled to the authenticator's state
 * flow, then stops NFC reader mode if the state carries an activity.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class OnInitialStateEnter(
    private val authenticator: NfcAuthenticatorImpl
) : (NfcAuthenticatorImpl.State.InitialState, Event) -> Unit {
    override fun invoke(onEnter: State.InitialState, event: Event) {
        Timber.d("State: $onEnter")
        authenticator.apply {
            mState.update { AuthenticatorState.Disabled }
            // A null activity skips the stop call, so only the published state changes.
            onEnter.activity?.let { activity -> stopNfcReaderMode(activity) }
        }
    }
}
