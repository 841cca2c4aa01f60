/*
 * Runs when the machine enters Initializing: the authenticator reports Disabled while NFC reader
 * mode is started for the state's activity.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class OnInitializingEnter(
    private val authenticator: NfcAuthenticatorImpl
) : (State.Initializing, Event) -> Unit {
    override fun invoke(onEnter: State.Initializing, event: Event) {
        Timber.d("State: $onEnter")
        authenticator.apply {
            // Disabled stays published until a later state updates it.
            mState.update { AuthenticatorState.Disabled }
            startNfcReaderMode(onEnter.activity)
        }
    }
}
