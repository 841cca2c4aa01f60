package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class InitializingStateConfig(
    private val impl: NfcAuthenticatorImpl
) {
    /**
     * Initializing leaves only on the reader-mode start result or a lifecycle pause.
     */
    fun StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Initializing>.onStateDefinition() {
        onEnter(InitializingOnEnter(impl))

        on<Event.OnNfcReaderModeStartSuccess>(InitializingReaderStartSuccessTransition(this))

        // A failed reader-mode start goes to Unsupported, which only a later lifecycle pause
        // leaves.
        on<Event.OnNfcReaderModeStartFailed> {
            Timber.d("Event: $it")
            transitionTo(State.Unsupported)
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
