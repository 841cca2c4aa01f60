/*
 * Configures the VerificationCaptureFailure state in the same shape as the success state: its
 * entry action publishes the failure reason through impl, a lifecycle pause resets to InitialState
 * and an acknowledgement returns to Idle.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

/**
 * Definition of `VerificationCaptureFailure`
 */
internal class FaceAuthenticatorImplMStateMachine1_13(
    private val impl: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureFailure>) -> Unit {
    /**
     * Each matcher accepts any event of its type whatever its fields hold; events of other types
     * have no transition here.
     */
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureFailure>) {
        stateBuilder.onEnter(FaceAuthenticatorImplMStateMachine1_13_1(impl))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause>(), FaceAuthenticatorImplMStateMachine1_13_2(stateBuilder))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnAcknowledgeCapture>(), FaceAuthenticatorImplMStateMachine1_13_3(stateBuilder))
    }
}
