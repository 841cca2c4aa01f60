/*
 * Handles an activity lifecycle pause while in VerificationCaptureSuccess by logging the event and
 * sending the machine back to InitialState, so the machine does not stay in the success state
 * across the pause.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

import timber.log.Timber

internal class FaceAuthenticatorImplMStateMachine1_12_2(
    private val stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureSuccess>
) : (FaceAuthenticatorImpl.State.VerificationCaptureSuccess, FaceAuthenticatorImpl.Event.OnActivityLifecyclePause) -> StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
    override fun invoke(onState: FaceAuthenticatorImpl.State.VerificationCaptureSuccess, it: FaceAuthenticatorImpl.Event.OnActivityLifecyclePause): StateMachine.Graph.State.TransitionTo<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.SideEffect> {
        Timber.d("Event: $it")
        // onState is the receiver of the library's transitionTo and the second argument is the
        // target; no side effect is passed.
        return stateBuilder.transitionTo(onState, FaceAuthenticatorImpl.State.InitialState)
    }
}
