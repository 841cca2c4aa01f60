/*
 * Builds the state-machine entry for a registration capture in progress. Entry and three of its
 * events go to separate handler objects that share the same authenticator and state builder. An
 * incomplete capture is handled inline by re-entering this same state with the event's data.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnActivityLifecyclePause
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnEndCapture
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnRegistrationCaptureComplete
import com.quavalia.core.data.FaceAuthenticatorImpl.Event.OnRegistrationCaptureIncomplete
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class RegistrationCaptureInProgressState(
    private val authenticator: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureInProgress>) -> Unit {

    override operator fun invoke(
        state : StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureInProgress>
    ) {
        state.onEnter(RegistrationCaptureInProgressOnEnter(authenticator))
        state.on<OnActivityLifecyclePause>(RegistrationCaptureInProgressOnActivityLifecyclePause(authenticator, state))
        state.on<OnEndCapture>(RegistrationCaptureInProgressOnEndCapture(authenticator, state))
        state.on<OnRegistrationCaptureComplete>(RegistrationCaptureInProgressOnRegistrationCaptureComplete(authenticator, state))
        state.on<OnRegistrationCaptureIncomplete> { event ->
            Timber.d("Event: $event")
            // The authenticator's stored registration state is cleared before the transition.
            authenticator.mRegistrationState = null
            // with(state) brings the builder's transitionTo into scope, and this@on is the current
            // state. The machine enters a fresh RegistrationCaptureInProgress holding event.state,
            // so the enter handler runs again.
            with(state) { this@on.transitionTo(State.RegistrationCaptureInProgress(event.state)) }
        }
    }

}
