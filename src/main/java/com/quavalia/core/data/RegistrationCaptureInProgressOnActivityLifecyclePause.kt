/*
 * Handles a pause of the activity lifecycle while a face registration capture is running, as a
 * transition handler for a Tinder StateMachine graph. It drops the authenticator's cached
 * registration state and sends the machine back to its initial state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

class RegistrationCaptureInProgressOnActivityLifecyclePause(
    private val faceAuthenticatorImpl: FaceAuthenticatorImpl,
    private val stateDefinition: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureInProgress>
) : (State.RegistrationCaptureInProgress, Event.OnActivityLifecyclePause) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(registrationCapture: State.RegistrationCaptureInProgress, event: Event.OnActivityLifecyclePause): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Drops the partial capture that the enter handler cached on the authenticator, so none of
        // it is carried past the pause.
        faceAuthenticatorImpl.mRegistrationState = null
        // transitionTo is available only with the state definition builder as receiver, which is
        // why the call sits inside with.
        return with(stateDefinition) { registrationCapture.transitionTo(State.InitialState) }
    }
}
