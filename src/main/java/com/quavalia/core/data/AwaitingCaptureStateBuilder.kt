/*
 * Configures the awaiting-capture state of the NFC authenticator's state machine, as a function
 * object called with that state's definition builder. On entry it sets the shared mState to
 * VerificationCaptureInProgress. Events then lead out of the state: a lifecycle pause returns to
 * InitialState with the event's activity, ending the capture goes to Idle, a discovered tag goes
 * to Verifying, and a discovery failure goes to AuthenticationFailure.
 */
package com.quavalia.core.data

import com.quavalia.core.data.NfcAuthenticatorImpl.Event
import com.quavalia.core.data.NfcAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticationErrorReason
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.update

import timber.log.Timber

/**
 * Awaiting capture state builder for state machine configuration.
 *
 * On entry the authenticator reports a verification capture in progress. A discovered tag moves
 * on to verification, a failed tag discovery ends in an unsupported tag type failure.
 */
internal class AwaitingCaptureStateBuilder(
  private val nfcAuthenticator: NfcAuthenticatorImpl,
) : (
    StateMachine.GraphBuilder<
        NfcAuthenticatorImpl.State,
        NfcAuthenticatorImpl.Event,
        NfcAuthenticatorImpl.SideEffect,
      >.StateDefinitionBuilder<State.AwaitingCapture>
  ) -> Unit {
  /**
   * Registers one entry action and four event transitions on the builder it is given.
   */
  override fun invoke(
    stateBuilder:
      StateMachine.GraphBuilder<
          NfcAuthenticatorImpl.State,
          NfcAuthenticatorImpl.Event,
          NfcAuthenticatorImpl.SideEffect,
        >.StateDefinitionBuilder<State.AwaitingCapture>
  ) {
    with(stateBuilder) {
      stateBuilder.onEnter {
        Timber.d("State: $this")
        // update sets the flow value atomically, so observers see capture in progress whichever
        // transition led into this state.
        nfcAuthenticator.mState.update {
          AuthenticatorState.VerificationCaptureInProgress
        }
      }
      stateBuilder.on<Event.OnActivityLifecyclePause> { event ->
        Timber.d("Event: $event")
        transitionTo(State.InitialState(event.activity))
      }
      stateBuilder.on<Event.OnEndCapture> { event ->
        Timber.d("Event: $event")
        transitionTo(State.Idle)
      }
      stateBuilder.on<Event.OnTagDiscovered> { event ->
        Timber.d("Event: $event")
        // The timestamp is taken when the tag arrives, so Verifying records the moment of
        // discovery.
        transitionTo(
          State.Verifying(event.tag, ZonedDateTime.now()),
        )
      }
      stateBuilder.on<Event.OnTagDiscoveryFailure> { event ->
        Timber.d("Event: $event")
        // Every discovery failure is reported as UnsupportedTagType, stamped with the time it
        // reached this handler.
        transitionTo(
          State.AuthenticationFailure(
            AuthenticationErrorReason.UnsupportedTagType,
            ZonedDateTime.now(),
          ),
        )
      }
    }
  }
}
