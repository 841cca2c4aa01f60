/*
 * Handles a lifecycle pause that arrives while a verification result is being processed. It logs
 * the event and sends the machine back to InitialState with no side effect.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class VerificationCaptureProcessingOnActivityLifecyclePause(
    private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.VerificationCaptureProcessing>,
) : Function2<State.VerificationCaptureProcessing, Event.OnActivityLifecyclePause, StateMachine.Graph.State.TransitionTo<State, SideEffect>> {
    override fun invoke(
        state: State.VerificationCaptureProcessing,
        event: Event.OnActivityLifecyclePause,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // transitionTo is an extension that is only in scope inside the state definition builder,
        // so the builder passed in at construction is needed to build the returned TransitionTo.
        return with(builder) {
            state.transitionTo(
                State.InitialState,
            )
        }
    }
}
