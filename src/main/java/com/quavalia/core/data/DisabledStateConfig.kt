/*
 * Configures the Disabled state of the face and NFC authenticator state machines, both built with
 * the Tinder StateMachine DSL. Entering Disabled publishes AuthenticatorState.Disabled through the
 * owner's mState. From there, OnStart moves on to Idle and an activity pause falls back to
 * InitialState.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber
import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State

/**
 * Face types are written in full because the short names State, Event and SideEffect are imported
 * from NfcAuthenticatorImpl.
 */
internal class DisabledStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Disabled>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Disabled>) {
        builder.onEnter {
            Timber.d("State: $this")
            impl.mState.update { AuthenticatorState.Disabled }
        }
        builder.on<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause> {
            Timber.d("Event: $it")
            // The handler lambda does not run in the builder's scope, so with(builder) supplies
            // the receiver that transitionTo needs.
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.InitialState) }
        }
        builder.on<FaceAuthenticatorImpl.Event.OnStart> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.Idle) }
        }
    }
}

internal class NfcDisabledStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    /**
     * Because this is an extension with the builder as receiver, it must be invoked inside the
     * state's definition block, unlike the face variant, which is passed in as a function.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Disabled>.onStateDefinition() {
        onEnter {
            Timber.d("State: $this")
            impl.mState.update { AuthenticatorState.Disabled }
        }

        on<Event.OnActivityLifecyclePause> {
            Timber.d("Event: $it")
            // Listen to lifecycle events
            transitionTo(
                State.InitialState(
                    it.activity
                )
            )
        }
        on<Event.OnStart> {
            Timber.d("Event: $it")
            transitionTo(State.Idle)
        }
    }

}
