/*
 * Wires the state machine's initial state: entering it publishes a disabled status, and a resume
 * lifecycle event moves it to initializing with that event's activity.
 */
package com.quavalia.core.data

import com.tinder.StateMachine

/**
 * This class initializes both actions and transitions of the initial state.
 */
private class InitialStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.InitialState>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.InitialState>) {
        builder.onEnter(InitialStateEnterAction(impl))
        // The action keeps the builder because transitionTo can only be called within the
        // builder's scope.
        val action = ResumeTransitionAction(builder)
        builder.on(
            StateMachine.Matcher.any(FaceAuthenticatorImpl.Event.OnActivityLifecycleResume::class.java),
            action,
        )
    }
}
