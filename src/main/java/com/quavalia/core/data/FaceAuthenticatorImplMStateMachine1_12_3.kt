/*
 * Handles OnAcknowledgeCapture in VerificationCaptureSuccess: after logging the event it moves the
 * machine to Idle, which ends the success state once it has been acknowledged.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

import timber.log.Timber

internal class FaceAuthenticatorImplMStateMachine1_12_3(
    private val stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureSuccess>
) : (FaceAuthenticatorImpl.State.VerificationCaptureSuccess, FaceAuthenticatorImpl.Event.OnAcknowledgeCapture) -> StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
    override fun invoke(onState: FaceAuthenticatorImpl.State.VerificationCaptureSuccess, it: FaceAuthenticatorImpl.Event.OnAcknowledgeCapture): StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
        Timber.d("Event: $it")
        // No side effect argument is given, so the transition to Idle carries none.
        return stateBuilder.transitionTo(onState, FaceAuthenticatorImpl.State.Idle)
    }
}
