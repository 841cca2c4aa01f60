/*
 * Builds the AuthenticationSuccess node of a Tinder StateMachine graph. On entry it publishes the
 * verified employee and timestamp as VerificationCaptureSuccess on the shared impl.mState. From
 * there, an activity pause sends the machine back to InitialState for the pausing activity, and
 * acknowledging the capture moves it to Idle.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import timber.log.Timber

internal class AuthenticationSuccessState(
    private val impl: NfcAuthenticatorImpl
) : ((StateMachine.GraphBuilder<NfcAuthenticatorImpl.State, NfcAuthenticatorImpl.Event, NfcAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<NfcAuthenticatorImpl.State.AuthenticationSuccess>) -> Unit) {
        override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<NfcAuthenticatorImpl.State, NfcAuthenticatorImpl.Event, NfcAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<NfcAuthenticatorImpl.State.AuthenticationSuccess>) {
            // onEnter runs its lambda with the entered state as receiver, so `this` is the
            // AuthenticationSuccess holding employee and timestamp.
            stateBuilder.onEnter { event ->
                val state = this
                Timber.d("State: $state")
                // Retry until the state swap succeeds, as MutableStateFlow.update does
                while (true) {
                    val prevValue = impl.mState.value
                    val nextValue = AuthenticatorState.VerificationCaptureSuccess(state.employee, state.timestamp)
                    if (impl.mState.compareAndSet(prevValue, nextValue)) {
                        break
                    }
                }
            }
            // A pause drops the success result; the new InitialState holds the activity that the
            // event carries.
            stateBuilder.on<NfcAuthenticatorImpl.Event.OnActivityLifecyclePause> { event ->
                Timber.d("Event: $event")
                // transitionTo needs the builder as a second receiver, which with(stateBuilder)
                // supplies; the lambda's own receiver is the current state.
                with(stateBuilder) { transitionTo(NfcAuthenticatorImpl.State.InitialState(event.activity)) }
            }
            stateBuilder.on<NfcAuthenticatorImpl.Event.OnAcknowledgeCapture> { event ->
                Timber.d("Event: $event")
                // No side effect is passed, so this transition only changes the state.
                with(stateBuilder) { transitionTo(NfcAuthenticatorImpl.State.Idle) }
            }
        }
    }
