/*
 * Transition handler that runs when the activity pauses while a registration capture failure is
 * showing: it logs the event and sends the machine to InitialState.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

class RegistrationCaptureFailureOnPause(private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.RegistrationCaptureFailure>) :
    (State.RegistrationCaptureFailure, Event.OnActivityLifecyclePause) -> StateMachine.Graph.State.TransitionTo<State, SideEffect> {
    override operator fun invoke(state: State.RegistrationCaptureFailure, event: Event.OnActivityLifecyclePause): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // A pause leads to InitialState, not Idle, so it resets the flow further back than an
        // acknowledgement, which lands on Idle.
        return with(builder) { state.transitionTo(State.InitialState) }
    }
}
