/*
 * Entry action for VerificationCaptureSuccess that logs the entered state and copies its employee
 * and timestamp into impl.mState as an AuthenticatorState.VerificationCaptureSuccess.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState

import kotlinx.coroutines.flow.update

import timber.log.Timber

internal class FaceAuthenticatorImplMStateMachine1_12_1(
    private val impl: FaceAuthenticatorImpl
) : (FaceAuthenticatorImpl.State.VerificationCaptureSuccess, FaceAuthenticatorImpl.Event) -> Unit {
    override fun invoke(enterState: FaceAuthenticatorImpl.State.VerificationCaptureSuccess, it: FaceAuthenticatorImpl.Event) {
        Timber.d("State: $enterState")
        // The lambda ignores the previous value, so update simply replaces it.
        impl.mState.update { AuthenticatorState.VerificationCaptureSuccess(enterState.employee, enterState.timestamp) }
    }
}
