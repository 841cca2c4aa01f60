package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

internal class DisabledStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    /**
     * Disabled waits for OnStart to retry through Idle. A pause restarts from InitialState with
     * the pausing activity.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Disabled>.onStateDefinition() {
        onEnter {
            Timber.d("State: $this")
            // Publishes Disabled to mState observers on every entry into this state.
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
