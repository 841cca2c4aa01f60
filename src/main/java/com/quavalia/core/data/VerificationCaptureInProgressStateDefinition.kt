/*
 * Defines how the machine behaves while verification capture is running. Entry is handed to
 * VerificationCaptureInProgressOnEnter and a lifecycle pause to a separate handler object.
 * OnEndCapture goes back to Idle. A detected face starts verification in a coroutine on impl's
 * scope and moves at once to the processing state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.tinder.StateMachine
import kotlinx.coroutines.launch
import timber.log.Timber

internal class VerificationCaptureInProgressStateDefinition(
    private val impl: FaceAuthenticatorImpl,
) : Function1<StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.VerificationCaptureInProgress>, Unit> {
    override fun invoke(
        builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.VerificationCaptureInProgress>,
    ) {
        with(builder) {
            onEnter(VerificationCaptureInProgressOnEnter(impl))

            on<Event.OnActivityLifecyclePause> { VerificationCaptureInProgressOnActivityLifecyclePause(builder)(this, it) }

            on<Event.OnEndCapture> { event: Event.OnEndCapture ->
                Timber.d("Event: $event")

                transitionTo(State.Idle)
            }

            on<Event.OnVerificationFrameFaceDetected> { event: Event.OnVerificationFrameFaceDetected ->
                Timber.d("Event: $event")

                // Verification runs in a coroutine on impl's scope, not inside this handler, so
                // this handler does not wait for its result.
                impl.mScope.launch {
                    impl.processFaceVerification(event.face)
                }

                // ignoreUnknownFaces here is read from the current VerificationCaptureInProgress
                // state, which is the lambda's receiver, so the flag carries into processing
                // unchanged.
                transitionTo(
                    State.VerificationCaptureProcessing(
                        ignoreUnknownFaces = ignoreUnknownFaces,
                    )
                )
            }
        }
    }
}
