/*
 * Copies each emitted reset interval into the service's shared workflow config. It retries
 * compare-and-set until no other writer has changed the config in between, so other fields stay
 * intact.
 */
package com.quavalia.core.data.clocking

import kotlinx.coroutines.flow.FlowCollector

internal class AttendanceResetCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<Int> {

    override suspend fun emit(attendanceStateResetInterval: Int) {
        val configReference = clockingService.mWorkflowConfig
        do {
            val config = configReference.get()
        } while (
            !configReference.compareAndSet(
                config,
                config.copy(attendanceStateResetInterval = attendanceStateResetInterval),
            )
        )
    }
}
