/*
 * Runs when the machine enters AuthenticationFailure: it logs the state and publishes a
 * VerificationCaptureFailure carrying the state's reason to the shared impl.mState.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import timber.log.Timber

internal class AuthenticationFailureOnEnter(
    private val impl: NfcAuthenticatorImpl
) : ((NfcAuthenticatorImpl.State.AuthenticationFailure, NfcAuthenticatorImpl.Event) -> Unit) {
        override operator fun invoke(state: NfcAuthenticatorImpl.State.AuthenticationFailure, event: NfcAuthenticatorImpl.Event) {
            Timber.d("State: $state")
            // Retry until the state swap succeeds, as MutableStateFlow.update does
            while (true) {
                val prevValue = impl.mState.value
                // Only the reason is published; the timestamp AuthenticationFailure is built with
                // is not carried over.
                val nextValue = AuthenticatorState.VerificationCaptureFailure(state.reason)
                if (impl.mState.compareAndSet(prevValue, nextValue)) {
                    break
                }
            }
        }
    }
