/*
 * Defines how the VerificationCaptureProcessing state of the face authenticator's state machine
 * reacts: it registers one entry action and three event handlers on the state builder it is given.
 * Every handler object is built here, so the same impl and builder reach each of them.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

/**
 * Definition of `VerificationCaptureProcessing`
 */
internal class FaceAuthenticatorImplMStateMachine1_11(
    private val impl: FaceAuthenticatorImpl
) : (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureProcessing>) -> Unit {
    /**
     * Events other than the three matched below have no transition here, so they leave the machine
     * in this state.
     */
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.VerificationCaptureProcessing>) {
        stateBuilder.onEnter(FaceAuthenticatorImplMStateMachine1_11_1())
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause>(), FaceAuthenticatorImplMStateMachine1_11_2(stateBuilder))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnVerificationSuccess>(), FaceAuthenticatorImplMStateMachine1_11_3(impl, stateBuilder))
        stateBuilder.on(StateMachine.Matcher.any<FaceAuthenticatorImpl.Event.OnVerificationFailure>(), FaceAuthenticatorImplMStateMachine1_11_4(stateBuilder, impl))
    }
}
