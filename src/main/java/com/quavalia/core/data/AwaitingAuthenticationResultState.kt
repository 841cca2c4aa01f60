/*
 * Builds the awaiting-authentication state of the clocking state machine. Entry, suspend and
 * cancel handling are delegated to separate callable objects, while the processing event is
 * handled inline and moves the machine to AuthenticatorProcessing.
 */
package com.quavalia.core.data

import com.tinder.StateMachine
import timber.log.Timber

/**
 * Handles [ClockingServiceImpl.State.AwaitingAuthenticationResult].
 *
 * Allows suspension/cancellation during authentication and transitions
 * to [ClockingServiceImpl.State.AuthenticatorProcessing] when authenticator
 * reports it is processing a request.
 */
internal class AwaitingAuthenticationResultState(
    private val impl: ClockingServiceImpl
) : (StateMachine.GraphBuilder<ClockingServiceImpl.State, ClockingServiceImpl.Event, ClockingServiceImpl.SideEffect>.StateDefinitionBuilder<ClockingServiceImpl.State.AwaitingAuthenticationResult>) -> Unit {
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<ClockingServiceImpl.State, ClockingServiceImpl.Event, ClockingServiceImpl.SideEffect>.StateDefinitionBuilder<ClockingServiceImpl.State.AwaitingAuthenticationResult>) {
        stateBuilder.onEnter(
            AwaitingAuthenticationOnEnter(impl)
        )
        stateBuilder.on<ClockingServiceImpl.Event.OnSuspendClocking>(
            AwaitingAuthenticationSuspendTransition(stateBuilder)
        )
        // The cancel handler gets both the service and the builder, while the suspend handler gets
        // only the builder.
        stateBuilder.on<ClockingServiceImpl.Event.OnCancelWeighingAttempt>(
            AwaitingAuthenticationCancelTransition(impl, stateBuilder)
        )
        // The event is only logged, and the next state carries no data from it.
        stateBuilder.on<ClockingServiceImpl.Event.OnAuthenticationProcessing> {
            Timber.d("Event: $it")
            with(stateBuilder) {
                transitionTo(ClockingServiceImpl.State.AuthenticatorProcessing)
            }
        }
    }
}
