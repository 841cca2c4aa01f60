/*
 * Handles completion of a registration capture. It clears the authenticator's cached partial state
 * and moves the machine into processing, passing along the state object that the completion event
 * carries.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

class RegistrationCaptureInProgressOnRegistrationCaptureComplete(
    private val faceAuthenticatorImpl: FaceAuthenticatorImpl,
    private val stateDefinition: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureInProgress>
) : (State.RegistrationCaptureInProgress, Event.OnRegistrationCaptureComplete) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(registrationCapture: State.RegistrationCaptureInProgress, event: Event.OnRegistrationCaptureComplete): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // The cache is cleared because the finished capture now travels with the next state.
        faceAuthenticatorImpl.mRegistrationState = null
        // The processing state is built from event.state, not from registrationCapture.state.
        return with(stateDefinition) { registrationCapture.transitionTo(State.RegistrationCaptureProcessing(event.state)) }
    }
}
