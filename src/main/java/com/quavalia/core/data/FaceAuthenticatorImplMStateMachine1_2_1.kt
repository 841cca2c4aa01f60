/*
 * Logs the entered Initializing state, publishes Disabled and then checks camera permissions
 * against the activity that state carries.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState

import kotlinx.coroutines.flow.update

import timber.log.Timber

/**
 * Entry action of state `Initializing`.
 */
internal class FaceAuthenticatorImplMStateMachine1_2_1(
    private val impl: FaceAuthenticatorImpl
) : (FaceAuthenticatorImpl.State.Initializing, FaceAuthenticatorImpl.Event) -> Unit {
    /**
     * Disabled is published before the permission check, so impl.mState already reads Disabled
     * when checkCameraPermissions is called.
     */
    override fun invoke(onEnter: FaceAuthenticatorImpl.State.Initializing, it: FaceAuthenticatorImpl.Event) {
        Timber.d("State: $onEnter")
        /**
         * Stay disabled while initializing.
         */
        impl.mState.update { AuthenticatorState.Disabled }

        /**
         * Check camera permissions.
         */
        impl.checkCameraPermissions(onEnter.activity)
    }
}
