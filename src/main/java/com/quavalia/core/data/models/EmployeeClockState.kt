/*
 * Records an employee's latest clock event; the clock ID and mode may be null, while the
 * timestamps and direction are always set.
 */
package com.quavalia.core.data.models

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
