/*
 * Defines how the clocking state machine behaves in the authenticator-processing state: on entry
 * it publishes a processing status, and each of four events is mapped to a next state. Handlers
 * read and write shared members of the given ClockingServiceImpl, namely its service-state flow,
 * workflow configuration, clocking state and weighing service. Each handler ends by returning a
 * transition built inside with(stateBuilder), because transitionTo is only reachable while the
 * builder is in scope.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockVerificationResult
import com.quavalia.core.domain.clock.ClockingServiceState
import com.tinder.StateMachine
import kotlinx.coroutines.flow.update
import timber.log.Timber

/**
 * Handles [ClockingServiceImpl.State.AuthenticatorProcessing] while an authenticator handles a request.
 *
 * Features:
 * - On enter, reports [ClockingServiceState.ProcessingClockingAttempt]
 * - Cancel stops the weighing attempt and returns to [ClockingServiceImpl.State.AwaitingWeightReady]
 * - Suspend returns to [ClockingServiceImpl.State.Idle]
 * - Transitions to [ClockingServiceImpl.State.ProcessingClockingAttempt] on success
 * - Transitions to [ClockingServiceImpl.State.ClockFailure] on failure
 */
internal class AuthenticatorProcessingState(
    private val impl: ClockingServiceImpl
) : (StateMachine.GraphBuilder<ClockingServiceImpl.State, ClockingServiceImpl.Event, ClockingServiceImpl.SideEffect>.StateDefinitionBuilder<ClockingServiceImpl.State.AuthenticatorProcessing>) -> Unit {
    override fun invoke(stateBuilder: StateMachine.GraphBuilder<ClockingServiceImpl.State, ClockingServiceImpl.Event, ClockingServiceImpl.SideEffect>.StateDefinitionBuilder<ClockingServiceImpl.State.AuthenticatorProcessing>) {
        // Inside onEnter the receiver is the state being entered, so the log shows that state, and
        // update sets the service-state flow atomically.
        stateBuilder.onEnter {
            Timber.d("State: $this")
            impl.mServiceState.update {
                ClockingServiceState.ProcessingClockingAttempt
            }
        }
        stateBuilder.on<ClockingServiceImpl.Event.OnSuspendClocking> {
            Timber.d("Event: $it")
            with(stateBuilder) {
                transitionTo(ClockingServiceImpl.State.Idle)
            }
        }
        stateBuilder.on<ClockingServiceImpl.Event.OnCancelWeighingAttempt> {
            Timber.d("Event: $it")
            // The weighing attempt is cancelled while the handler runs, before the transition it
            // returns takes effect.
            impl.weighingService.cancelWeighingAttempt()
            with(stateBuilder) {
                transitionTo(ClockingServiceImpl.State.AwaitingWeightReady)
            }
        }

        // The new state carries the snapshot, so later changes to the workflow configuration or
        // clocking state flows do not alter this attempt.
        stateBuilder.on<ClockingServiceImpl.Event.OnAuthenticationSuccess> { event ->
            Timber.d("Event: $event")

            // Store a snapshot of all clocking inputs at the moment of event receipt
            val capturedSnapshot = ClockingServiceImpl.ClockingAttemptSnapshot(
                workflowConfig = impl.mWorkflowConfiguration.value,
                clockingState = impl.mClockingState.value,
                employee = event.employee,
                timestamp = event.timestamp,
                authenticatorType = event.authenticatorType
            )

            with(stateBuilder) {
                transitionTo(
                    ClockingServiceImpl.State.ProcessingClockingAttempt(capturedSnapshot)
                )
            }
        }
        // A failure takes no data from the event, and the target state always carries
        // AuthenticatorFailure.
        stateBuilder.on<ClockingServiceImpl.Event.OnAuthenticationFailure> {
            Timber.d("Event: $it")
            with(stateBuilder) {
                transitionTo(
                    ClockingServiceImpl.State.ClockFailure(
                        ClockVerificationResult.AuthenticatorFailure
                    )
                )
            }
        }
    }
}
