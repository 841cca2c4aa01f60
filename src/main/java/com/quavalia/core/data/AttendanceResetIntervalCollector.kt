package com.quavalia.core.data

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * [FlowCollector] that observes the attendance state reset interval setting and
 * syncs the value into [ClockingWorkflowConfiguration].
 */
class AttendanceResetIntervalCollector(
    private val service: ClockingServiceImpl
) : FlowCollector<Int> {
    override suspend fun emit(attendanceStateResetInterval: Int) {
        service.mWorkflowConfiguration.update {
            // The value is stored as received, with no range check, so zero or negative values
            // pass through.
            it.copy(attendanceStateResetInterval = attendanceStateResetInterval)
        }
    }
}
