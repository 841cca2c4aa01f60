/*
 * Accepts a successful verification but debounces repeats of the same employee. mLastEmployee and
 * mLastEmployeeVerifyTimestamp on impl are the shared baseline: each accepted success overwrites
 * them, and a debounced repeat leaves them alone. An accepted success publishes
 * VerificationCaptureProcessing on mState and moves to a success state. A debounced one returns to
 * capture in progress.
 */
package com.quavalia.core.data

import com.quavalia.core.data.FaceAuthenticatorImpl.Event
import com.quavalia.core.data.FaceAuthenticatorImpl.SideEffect
import com.quavalia.core.data.FaceAuthenticatorImpl.State
import com.quavalia.core.domain.authenticator.AuthenticatorState
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.tinder.StateMachine
import java.time.ZonedDateTime
import timber.log.Timber

internal class VerificationCaptureProcessingOnVerificationSuccess(
    private val impl: FaceAuthenticatorImpl,
    private val builder: StateMachine.GraphBuilder<State, Event, SideEffect>.StateDefinitionBuilder<State.VerificationCaptureProcessing>,
) : Function2<State.VerificationCaptureProcessing, Event.OnVerificationSuccess, StateMachine.Graph.State.TransitionTo<State, SideEffect>> {
    override fun invoke(
        state: State.VerificationCaptureProcessing,
        event: Event.OnVerificationSuccess,
    ): StateMachine.Graph.State.TransitionTo<State, SideEffect> {
        Timber.d("Event: $event")

        // With no baseline yet, such as the first success, the success is accepted without any
        // time check.
        if (impl.mLastEmployee == null || impl.mLastEmployeeVerifyTimestamp == null) {
            impl.mLastEmployee = event.employee
            impl.mLastEmployeeVerifyTimestamp = event.timestamp.toEpochMillisTimestamp()

            impl.mState.value = AuthenticatorState.VerificationCaptureProcessing

            return with(builder) {
                state.transitionTo(
                    State.VerificationCaptureSuccess(
                        employee = event.employee,
                        at = event.timestamp,
                    )
                )
            }
        } else {
            // The current time comes from the wall clock, while the baseline comes from event
            // timestamps, both in epoch milliseconds.
            val now = ZonedDateTime.now().toEpochMillisTimestamp()
            // Example: a baseline of 1_000_000 gives nextAllowedScan 1_005_000, so the same
            // employee at now 1_003_000 is debounced, and at 1_005_000 it is accepted.
            val nextAllowedScan = impl.mLastEmployeeVerifyTimestamp!! + 5000L

            // A different employee id is accepted whatever the elapsed time.
            if (impl.mLastEmployee!!.id == event.employee.id && now < nextAllowedScan) {
                // Debounce
                return with(builder) {
                    // The baseline is not refreshed here, so repeated scans do not stretch the
                    // window. It stays 5000 ms from the last accepted success.
                    state.transitionTo(
                        State.VerificationCaptureInProgress(
                            ignoreUnknownFaces = state.ignoreUnknownFaces,
                        )
                    )
                }
            } else {
                // This branch records the accepted employee and time as the new debounce baseline.
                impl.mLastEmployee = event.employee
                impl.mLastEmployeeVerifyTimestamp = event.timestamp.toEpochMillisTimestamp()
                // mState is set before the success transition is returned, as on the first-success
                // path.
                impl.mState.value = AuthenticatorState.VerificationCaptureProcessing
                return with(builder) {
                    state.transitionTo(
                        State.VerificationCaptureSuccess(
                            employee = event.employee,
                            at = event.timestamp,
                        )
                    )
                }
            }
        }
    }
}
