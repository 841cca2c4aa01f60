/*
 * Configures the initial state of the authenticator's state machine: entering it runs
 * OnInitialStateEnter, and a lifecycle-resume event moves the machine on through
 * ResumeTransitionFromInitial.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine

internal class InitialStateDefinition(
    private val authenticator: NfcAuthenticatorImpl
) : (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.InitialState>) -> Unit {
    override fun invoke(builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.InitialState>) {
        builder.run {
            onEnter(OnInitialStateEnter(authenticator))
            // Passes the builder itself, because transitionTo is only callable within the
            // builder's receiver scope.
            on<Event.OnActivityLifecycleResume>(ResumeTransitionFromInitial(this))
        }
    }

}
