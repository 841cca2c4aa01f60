/*
 * Handles a lifecycle-resume event in the initial state by moving the machine to Initializing,
 * carrying the event's activity along so that state's entry can start reader mode.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine
import com.tinder.StateMachine.Graph.State.TransitionTo
import timber.log.Timber

internal class ResumeTransitionFromInitial(
    private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.InitialState>,
) : (State.InitialState, Event.OnActivityLifecycleResume) -> TransitionTo<State, SideEffect> {
    override fun invoke(onEnter: State.InitialState, event: Event.OnActivityLifecycleResume): TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")
        // with(builder) supplies the receiver that transitionTo needs, and no side effect is
        // passed.
        return with(builder) { onEnter.transitionTo(State.Initializing(event.activity)) }
    }
}
