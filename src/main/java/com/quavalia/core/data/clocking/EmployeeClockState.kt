/*
 * Snapshot of an employee's latest clocking: the last clock id and mode may be null, while
 * timestamps and attendance direction always exist.
 */
package com.quavalia.core.data.clocking

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode

data class EmployeeClockState(
    val employeeId: String,
    val lastClockId: Long?,
    val lastClockMode: ClockMode?,
    val lastClockTimestamp: Long,
    val lastAttendanceTimestamp: Long,
    val lastClockAttendanceDirection: ClockDirection
)
