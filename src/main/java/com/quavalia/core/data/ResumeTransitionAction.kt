/*
 * Defines the handler for a resume event in the initial state: it logs the event and moves the
 * machine to Initializing, handing over the resumed Activity.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

/**
 * This class handles the event transition from the initial state to the initializing state.
 */
internal class ResumeTransitionAction(
    private val builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.InitialState>,
) : (FaceAuthenticatorImpl.State.InitialState, FaceAuthenticatorImpl.Event.OnActivityLifecycleResume) ->
StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
    override fun invoke(
        initialState: FaceAuthenticatorImpl.State.InitialState,
        event: FaceAuthenticatorImpl.Event.OnActivityLifecycleResume,
    ): StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
        Timber.d("Event: $event")
        return with(builder) {
            // Initializing receives the activity of the resume event; the builder scope is
            // required because transitionTo is a builder member, and no side effect is attached.
            initialState.transitionTo(
                FaceAuthenticatorImpl.State.Initializing(
                    event.activity,
                ),
            )
        }
    }
}
