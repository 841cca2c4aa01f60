/*
 * Decides where a failed verification leads from the processing state. An UnknownEmployee failure
 * in a state that ignores unknown faces quietly resumes capture. Any other failure is published on
 * impl's observable state and moves to a failure state that carries the reason and the event
 * timestamp.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import timber.log.Timber

internal class VerificationCaptureProcessingOnVerificationFailure(
    private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.VerificationCaptureProcessing>,
    private val impl: FaceAuthenticatorImpl,
) : Function2<State.VerificationCaptureProcessing, Event.OnVerificationFailure, StateMachine.Graph.State.TransitionTo<State, SideEffect>> {
    override fun invoke(
        state: State.VerificationCaptureProcessing,
        event: Event.OnVerificationFailure,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")

        // Example: with ignoreUnknownFaces true and reason UnknownEmployee, capture resumes. With
        // the flag false, or with any other reason, the failure path below is taken.
        return if (state.ignoreUnknownFaces && event.reason is AuthenticationErrorReason.UnknownEmployee) {
            with(builder) {
                // The flag is set to true outright, which matches the branch condition, and mState
                // is left untouched, so observers see no change.
                state.transitionTo(
                    State.VerificationCaptureInProgress(
                        ignoreUnknownFaces = true,
                    )
                )
            }
        } else {
            // Observers of mState are updated before the failure transition is returned.
            impl.mState.value = AuthenticatorState.VerificationCaptureProcessing

            with(builder) {
                state.transitionTo(
                    State.VerificationCaptureFailure(
                        reason = event.reason,
                        at = event.timestamp,
                    )
                )
            }
        }
    }
}
