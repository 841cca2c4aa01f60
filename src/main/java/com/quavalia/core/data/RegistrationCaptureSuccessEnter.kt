/*
 * Runs when the machine enters the registration-success state. It logs the state and sets the
 * authenticator's observable state to RegistrationCaptureSuccess, taking the same (state, event)
 * pair that enter handlers receive.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class RegistrationCaptureSuccessEnter(
    private val authenticator: FaceAuthenticatorImpl
) : (State.RegistrationCaptureSuccess, Event) -> Unit {

    override operator fun invoke(
        success: State.RegistrationCaptureSuccess,
        event: Event
    ) {
        Timber.d("State: $success")
        authenticator.mState.update { AuthenticatorState.RegistrationCaptureSuccess }
    }

}
