/*
 * Runs on entry to the verification capture state, logging it and publishing
 * VerificationCaptureInProgress on the shared authenticator state flow.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * This class handles the entry action of the verification state.
 */
private class VerificationCaptureEnterAction(private val impl: FaceAuthenticatorImpl) :
    (FaceAuthenticatorImpl.State.VerificationCaptureInProgress, FaceAuthenticatorImpl.Event) -> Unit {
    override fun invoke(
        verificationCaptureInProgress: FaceAuthenticatorImpl.State.VerificationCaptureInProgress,
        event: FaceAuthenticatorImpl.Event
    ) {
        Timber.d("State: $verificationCaptureInProgress")
        // The old value is discarded, so the published state follows the machine whatever event
        // caused entry.
        impl.mState.update {
            AuthenticatorState.VerificationCaptureInProgress
        }
    }
}
