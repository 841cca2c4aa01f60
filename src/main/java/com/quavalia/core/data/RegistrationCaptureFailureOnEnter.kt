/*
 * Entry action for the registration-capture-failure state, run for any event that enters it: logs
 * the state and publishes AuthenticatorState.RegistrationCaptureFailure through the
 * authenticator's mState.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

class RegistrationCaptureFailureOnEnter(private val impl: FaceAuthenticatorImpl) : (State.RegistrationCaptureFailure, Event) -> Unit {
    override operator fun invoke(state: State.RegistrationCaptureFailure, event: Event) {
        Timber.d("State: $state")
        // update swaps in the new value atomically, and this lambda ignores the previous value.
        impl.mState.update {
            AuthenticatorState.RegistrationCaptureFailure
        }
    }
}
