/*
 * Handles a reader-mode-start success event while Initializing by moving the machine to Idle; the
 * event is only logged, and none of its data reaches the new state.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine
import com.tinder.StateMachine.Graph.State.TransitionTo
import timber.log.Timber

internal class StartSuccessTransitionFromInitializing(
    private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.Initializing>
) : (State.Initializing, Event.OnNfcReaderModeStartSuccess) -> TransitionTo<State, SideEffect> {
    override fun invoke(onEnter: State.Initializing, event: Event.OnNfcReaderModeStartSuccess): TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // Idle is referenced without construction, so no activity reference is carried into it.
        return with(builder) { onEnter.transitionTo(State.Idle) }
    }
}
