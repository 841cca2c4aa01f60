/*
 * Applies each emitted access-control flag to the service's current clocking state and workflow
 * config, then publishes the state. Both shared references change through compare-and-set retry
 * loops, so concurrent edits to other fields are kept. The state goes out on the channel only
 * after both loops finish.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode

import kotlinx.coroutines.flow.FlowCollector

internal class AccessControlCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<Boolean> {

    override suspend fun emit(enforceAccessControl: Boolean) {
        val stateReference = clockingService.mCurrentClockingState
        do {
            val clockingState = stateReference.get()
            // The mode picks the direction. With the flag on, job costing and time attendance
            // force In, and with it off they use Auto. Piecework and weighing always use Mark,
            // whatever the flag.
            val direction = when (clockingState.clockMode) {
                ClockMode.JobCosting -> {
                    if (enforceAccessControl) {
                        ClockDirection.In
                    } else {
                        ClockDirection.Auto
                    }
                }

                ClockMode.TimeAttendance -> {
                    if (enforceAccessControl) {
                        ClockDirection.In
                    } else {
                        ClockDirection.Auto
                    }
                }

                ClockMode.Piecework -> ClockDirection.Mark
                ClockMode.Weighing -> ClockDirection.Mark
            }
        } while (!stateReference.compareAndSet(clockingState, clockingState.copy(clockDirection = direction)))
        val configReference = clockingService.mWorkflowConfig
        do {
            val config = configReference.get()
        } while (
            !configReference.compareAndSet(
                config,
                config.copy(
                    enforceAccessControl = enforceAccessControl,
                    clockDirection = if (enforceAccessControl) ClockDirection.In else ClockDirection.Auto,
                    fallbackClockDirection = if (enforceAccessControl) ClockDirection.In else ClockDirection.Auto,
                ),
            )
        )
        // The reference is read again here, so a change made by another writer after the loop is
        // sent as well.
        clockingService.mClockingStateChannel.send(clockingService.mCurrentClockingState.get())
    }
}
