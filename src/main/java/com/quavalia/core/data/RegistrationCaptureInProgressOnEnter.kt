/*
 * Runs on entry into the registration-capture state. It mirrors that state's capture data onto the
 * authenticator and publishes a progress value to the authenticator's observable state flow.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

class RegistrationCaptureInProgressOnEnter(
    private val faceAuthenticatorImpl: FaceAuthenticatorImpl
) : (State.RegistrationCaptureInProgress, Event) -> Unit {
    override fun invoke(registrationCapture: State.RegistrationCaptureInProgress, event: Event) {
        Timber.d("State: $registrationCapture")
        // Cached so that the exit handlers have something to clear; each of them sets it back to
        // null.
        faceAuthenticatorImpl.mRegistrationState = registrationCapture.state
        // Counts the five direction slots that are non-null. For example, with only faceForward
        // and faceUp set, the list is true, true, false, false, false, so the published count is
        // 2, from 0 up to 5.
        faceAuthenticatorImpl.mState.update {
            // Number of face directions captured so far
            AuthenticatorState.RegistrationCaptureInProgress(
                listOf(
                    registrationCapture.state.faceForward != null,
                    registrationCapture.state.faceUp != null,
                    registrationCapture.state.faceRight != null,
                    registrationCapture.state.faceDown != null,
                    registrationCapture.state.faceLeft != null
                ).filter { it }.size
            )
        }
    }
}
