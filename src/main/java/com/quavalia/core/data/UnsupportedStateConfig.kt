/*
 * Configures the Unsupported state of the face and NFC authenticator state machines. Entering it
 * publishes AuthenticatorState.Unsupported through the owner's mState.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber
import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State

internal class UnsupportedStateConfig(private val impl: FaceAuthenticatorImpl) :
    (StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Unsupported>) -> Unit {

    override fun invoke(builder: StateMachine.GraphBuilder<FaceAuthenticatorImpl.State, FaceAuthenticatorImpl.Event, FaceAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<FaceAuthenticatorImpl.State.Unsupported>) {
        builder.onEnter {
            Timber.d("State: $this")
            impl.mState.update { AuthenticatorState.Unsupported }
        }
        // Pause is the only event given a handler here, so Unsupported can be left only by going
        // back to InitialState.
        builder.on<FaceAuthenticatorImpl.Event.OnActivityLifecyclePause> {
            Timber.d("Event: $it")
            with(builder) { transitionTo(FaceAuthenticatorImpl.State.InitialState) }
        }
    }
}

internal class NfcUnsupportedStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    /**
     * Called inside the Unsupported state block, where onEnter and on resolve against the builder
     * receiver.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Unsupported>.onStateDefinition() {
        onEnter {
            Timber.d("State: $this")
            impl.mState.update { AuthenticatorState.Unsupported }
        }

        on<Event.OnActivityLifecyclePause> {
            // Unlike the face machine's, the NFC InitialState is built with the activity from the
            // pause event, so it carries that reference.
            Timber.d("Event: $it")
            // Listen to lifecycle events
            transitionTo(
                State.InitialState(
                    it.activity
                )
            )
        }
    }

}
