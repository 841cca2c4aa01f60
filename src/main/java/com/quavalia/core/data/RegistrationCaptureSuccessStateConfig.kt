/*
 * Configures the registration-capture-success state in the Tinder graph. It registers an entry
 * action built from the authenticator, a pause handler that leads to InitialState and an
 * acknowledgement handler that leads to Idle. Both transition handlers get this same stateBuilder
 * so they can create their transitionTo results.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine

class RegistrationCaptureSuccessStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureSuccess>) -> Unit {
    override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureSuccess>) = with(stateBuilder) {
        onEnter(RegistrationCaptureSuccessOnEnter(impl))
        on<Event.OnActivityLifecyclePause>(RegistrationCaptureSuccessOnPause(stateBuilder))
        on<Event.OnAcknowledgeCapture>(RegistrationCaptureSuccessOnAcknowledge(stateBuilder))
	}
}
