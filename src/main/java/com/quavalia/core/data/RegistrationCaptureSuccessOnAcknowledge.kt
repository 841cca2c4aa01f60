/*
 * Transition handler for acknowledging a successful registration capture: it logs the event and
 * moves the machine to Idle, the same target that acknowledging a failure has.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

class RegistrationCaptureSuccessOnAcknowledge(private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureSuccess>) :
    (State.RegistrationCaptureSuccess, Event.OnAcknowledgeCapture) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override operator fun invoke(state: State.RegistrationCaptureSuccess, event: Event.OnAcknowledgeCapture): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // The builder must be the receiver here because transitionTo is defined on
        // StateDefinitionBuilder.
        return with(builder) { state.transitionTo(State.Idle) }
    }
}
