/*
 * Runs on entry to the initial state, logging it and setting the shared authenticator state flow
 * to Disabled.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * This class handles the entry action of the initial state.
 */
internal class InitialStateEnterAction(private val impl: FaceAuthenticatorImpl) :
    (FaceAuthenticatorImpl.State.InitialState, FaceAuthenticatorImpl.Event) -> Unit {
    override fun invoke(
        initialState: FaceAuthenticatorImpl.State.InitialState,
        event: FaceAuthenticatorImpl.Event
    ) {
        Timber.d("State: $initialState")
        // The previous value is ignored, so whichever event led here, observers see Disabled.
        impl.mState.update {
            AuthenticatorState.Disabled
        }
    }
}
