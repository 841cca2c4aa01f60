package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class UnsupportedStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    /**
     * Unlike Disabled, there is no OnStart handler here, so only a lifecycle pause leaves
     * Unsupported.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Unsupported>.onStateDefinition() {
        onEnter {
            Timber.d("State: $this")
            // mState mirrors the machine state for observers.
            impl.mState.update { AuthenticatorState.Unsupported }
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
    }

}
