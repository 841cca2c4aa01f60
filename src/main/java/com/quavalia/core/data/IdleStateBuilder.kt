package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.tinder.StateMachine

import timber.log.Timber

/**
 * Idle state builder for state machine configuration.
 *
 * From this state a lifecycle pause returns to the initial state, a stop disables the
 * authenticator and the start of a verification capture moves on to awaiting a tag.
 */
internal class IdleStateBuilder(
  private val nfcAuthenticator: NfcAuthenticatorImpl,
) : (
    StateMachine.GraphBuilder<
        NfcAuthenticatorImpl.State,
        NfcAuthenticatorImpl.Event,
        NfcAuthenticatorImpl.SideEffect,
      >.StateDefinitionBuilder<State.Idle>
  ) -> Unit {
  /**
   * Registers the Idle handlers. Only pause, stop and verification start are handled here; no tag
   * is involved until AwaitingCapture.
   */
  override fun invoke(
    stateBuilder:
      StateMachine.GraphBuilder<
          NfcAuthenticatorImpl.State,
          NfcAuthenticatorImpl.Event,
          NfcAuthenticatorImpl.SideEffect,
        >.StateDefinitionBuilder<State.Idle>
  ) {
    with(stateBuilder) {
      stateBuilder.onEnter(onIdleEnter(nfcAuthenticator))
      stateBuilder.on<Event.OnActivityLifecyclePause> { event ->
        Timber.d("Event: $event")
        // The paused activity travels into InitialState because Idle holds no activity reference
        // of its own.
        transitionTo(State.InitialState(event.activity))
      }
      stateBuilder.on<Event.OnStop> { event ->
        Timber.d("Event: $event")
        transitionTo(State.Disabled)
      }

      stateBuilder.on<Event.OnBeginVerifyCapture> { event ->
        Timber.d("Event: $event")
        // The tag is not read here. It arrives later as OnTagDiscovered in AwaitingCapture.
        transitionTo(State.AwaitingCapture)
      }
    }
  }
}
