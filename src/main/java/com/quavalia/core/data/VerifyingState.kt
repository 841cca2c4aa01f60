/*
 * Builds the Verifying node of the StateMachine graph. On entry it publishes
 * VerificationCaptureProcessing to impl.mState, then launches impl.processTag on
 * impl.mGeneralScope with the scanned tag and its timestamp. The graph leaves Verifying only on
 * the three events handled here: success moves to AuthenticationSuccess, failure to
 * AuthenticationFailure, and an activity pause to InitialState.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.tinder.StateMachine
import kotlinx.coroutines.launch
import timber.log.Timber

internal class VerifyingState(
    private val impl: NfcAuthenticatorImpl
) : ((StateMachine.GraphBuilder<NfcAuthenticatorImpl.State, NfcAuthenticatorImpl.Event, NfcAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<NfcAuthenticatorImpl.State.Verifying>) -> Unit) {
        override operator fun invoke(stateBuilder: StateMachine.GraphBuilder<NfcAuthenticatorImpl.State, NfcAuthenticatorImpl.Event, NfcAuthenticatorImpl.SideEffect>.StateDefinitionBuilder<NfcAuthenticatorImpl.State.Verifying>) {
            stateBuilder.onEnter { event ->
                val state = this
                Timber.d("State: $state")
                // Retry until the state swap succeeds, as MutableStateFlow.update does
                while (true) {
                    val prevValue = impl.mState.value
                    // The processing state is published before processTag is launched, so mState
                    // already shows it while the tag work runs.
                    val nextValue = AuthenticatorState.VerificationCaptureProcessing
                    if (impl.mState.compareAndSet(prevValue, nextValue)) {
                        break
                    }
                }
                // launch returns at once, so onEnter and the state machine are not held up while
                // the tag is processed.
                impl.mGeneralScope.launch {
                    impl.processTag(state.tag, state.timestamp)
                }
            }
            stateBuilder.on<NfcAuthenticatorImpl.Event.OnActivityLifecyclePause> { event ->
                Timber.d("Event: $event")
                // The coroutine launched on entry is not cancelled by this transition.
                with(stateBuilder) { transitionTo(NfcAuthenticatorImpl.State.InitialState(event.activity)) }
            }
            stateBuilder.on<NfcAuthenticatorImpl.Event.OnAuthenticationSuccess> { event ->
                Timber.d("Event: $event")
                // Employee and timestamp come from the event, not from the Verifying state.
                with(stateBuilder) { transitionTo(NfcAuthenticatorImpl.State.AuthenticationSuccess(event.employee, event.timestamp)) }
            }
            stateBuilder.on<NfcAuthenticatorImpl.Event.OnAuthenticationFailure> { event ->
                Timber.d("Event: $event")
                // The failure state keeps the event's reason and timestamp; only the reason is
                // published on entry.
                with(stateBuilder) { transitionTo(NfcAuthenticatorImpl.State.AuthenticationFailure(event.reason, event.timestamp)) }
            }
        }
    }
