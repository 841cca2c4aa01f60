/*
 * Handles an activity lifecycle pause while in VerificationCaptureFailure by logging the event and
 * moving the machine to InitialState, the same target the success state uses on pause.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

import timber.log.Timber

internal class FaceAuthenticatorImplMStateMachine1_13_2(
    private val stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureFailure>
) : (FaceAuthenticatorImpl.State.VerificationCaptureFailure, FaceAuthenticatorImpl.Event.OnActivityLifecyclePause) -> StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
    override fun invoke(onState: FaceAuthenticatorImpl.State.VerificationCaptureFailure, it: FaceAuthenticatorImpl.Event.OnActivityLifecyclePause): StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
        Timber.d("Event: $it")
        // The current state, not the event, is the receiver of transitionTo; the pause event
        // itself carries nothing used here.
        return stateBuilder.transitionTo(onState, FaceAuthenticatorImpl.State.InitialState)
    }
}
