/*
 * Defines the handler for a pause event while a verification capture is in progress: it logs the
 * event and returns the machine to the initial state.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

/**
 * This class handles the event transition from the verification state to the initial state.
 */
private class PauseTransitionAction(
    private val builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureInProgress>,
) : (FaceAuthenticatorImpl.State.VerificationCaptureInProgress, FaceAuthenticatorImpl.Event.OnActivityLifecyclePause) ->
StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
    override fun invoke(
        verificationCaptureInProgress: FaceAuthenticatorImpl.State.VerificationCaptureInProgress,
        event: FaceAuthenticatorImpl.Event.OnActivityLifecyclePause,
    ): StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
        Timber.d("Event: $event")
        // transitionTo is a member of the state definition builder, so the call needs the builder
        // as receiver; no side effect is attached, and entering the initial state then publishes
        // Disabled.
        return with(builder) {
            verificationCaptureInProgress.transitionTo(
                FaceAuthenticatorImpl.State.InitialState,
            )
        }
    }
}
