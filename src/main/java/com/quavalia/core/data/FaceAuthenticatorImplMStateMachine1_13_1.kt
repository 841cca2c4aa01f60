/*
 * Entry action for VerificationCaptureFailure that logs the entered state and publishes its reason
 * to impl.mState as an AuthenticatorState.VerificationCaptureFailure.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState

import kotlinx.coroutines.flow.update

import timber.log.Timber

internal class FaceAuthenticatorImplMStateMachine1_13_1(
    private val impl: FaceAuthenticatorImpl
) : (FaceAuthenticatorImpl.State.VerificationCaptureFailure, FaceAuthenticatorImpl.Event) -> Unit {
    /**
     * The triggering event is not used; only the entered state's reason matters.
     */
    override fun invoke(enterState: FaceAuthenticatorImpl.State.VerificationCaptureFailure, it: FaceAuthenticatorImpl.Event) {
        Timber.d("State: $enterState")
        impl.mState.update { AuthenticatorState.VerificationCaptureFailure(enterState.reason) }
    }
}
