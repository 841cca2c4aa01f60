/*
 * Configures the VerificationCaptureSuccess state: entering it publishes the success through impl,
 * and it then waits for either an activity pause, which resets to InitialState, or an
 * acknowledgement, which returns to Idle.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

/**
 * Definition of `VerificationCaptureSuccess`
 */
internal class FaceAuthenticatorImplMStateMachine1_12(
    private val impl: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureSuccess>) -> Unit {
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureSuccess>) {
        // Only the entry action needs impl, since it writes the published state; the two
        // transition handlers need only the builder.
        stateBuilder.onEnter(FaceAuthenticatorImplMStateMachine1_12_1(impl))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause>(), FaceAuthenticatorImplMStateMachine1_12_2(stateBuilder))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnAcknowledgeCapture>(), FaceAuthenticatorImplMStateMachine1_12_3(stateBuilder))
    }
}
