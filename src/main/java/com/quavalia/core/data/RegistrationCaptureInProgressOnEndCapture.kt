/*
 * Ends a running registration capture when a capture-end event arrives. It clears the
 * authenticator's cached registration state and moves the machine to Idle, whereas a lifecycle
 * pause in the same state goes to the initial state instead.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

class RegistrationCaptureInProgressOnEndCapture(
    private val faceAuthenticatorImpl: FaceAuthenticatorImpl,
    private val stateDefinition: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureInProgress>
) : (State.RegistrationCaptureInProgress, Event.OnEndCapture) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override fun invoke(registrationCapture: State.RegistrationCaptureInProgress, event: Event.OnEndCapture): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Clearing here keeps a stale partial registration from staying on the authenticator once
        // capture has stopped.
        faceAuthenticatorImpl.mRegistrationState = null
        return with(stateDefinition) { registrationCapture.transitionTo(State.Idle) }
    }
}
