/*
 * Defines the NFC authenticator state machine's AuthenticationFailure state. Entry is handed to
 * the impl. An activity pause resets the machine to the initial state for that activity, and
 * acknowledging the capture returns it to Idle.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.SideEffect
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine
import timber.log.Timber

internal class AuthenticationFailureStateDefinition(private val impl: NfcAuthenticatorImpl) :
  (StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AuthenticationFailure>) -> Unit {

  override fun invoke(
    state: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.AuthenticationFailure>
  ) {
    with(state) {
      // Inside onEnter, this is the AuthenticationFailure state being entered, and the event that
      // caused the transition is passed along with it.
      onEnter { event -> impl.onEnterAuthenticationFailure(this, event) }

      on<Event.OnActivityLifecyclePause> {
        Timber.d("Event: $it")
        transitionTo(State.InitialState(it.activity))
      }

      on<Event.OnAcknowledgeCapture> {
        Timber.d("Event: $it")
        transitionTo(State.Idle)
      }
    }
  }
}
