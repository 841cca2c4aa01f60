/*
 * Configures the registration-capture-failure state in the Tinder graph with three parts: an entry
 * action that publishes the failure status, a pause handler that leads to InitialState, and an
 * acknowledgement handler that leads to Idle. The same stateBuilder goes to both handlers because
 * they need it to build their transitionTo results.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine

class RegistrationCaptureFailureStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureFailure>) -> Unit {
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureFailure>) = with(stateBuilder) {
        onEnter(RegistrationCaptureFailureOnEnter(impl))
        on<Event.OnActivityLifecyclePause>(RegistrationCaptureFailureOnPause(stateBuilder))
        on<Event.OnAcknowledgeCapture>(RegistrationCaptureFailureOnAcknowledge(stateBuilder))
	}
}
