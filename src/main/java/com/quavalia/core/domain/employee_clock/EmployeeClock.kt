/*
 * An immutable clock record for one employee. It holds who clocked, when, the mode and an optional
 * direction, two lookup code/description pairs, a quantity, and local and sync flags.
 */
package com.quavalia.core.domain.employee_clock

import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockMode
import java.time.ZonedDateTime

/**
 * Unless a caller sets them, a record is local and unsynced, both lookup codes are "0", and the
 * quantity is 1.0.
 */
data class EmployeeClock(
    val employeeId: String,
    val employeeNumber: String,
    val employeeTimeId: String,
    val employeeFirstName: String,
    val employeeLastName: String,
    val id: Long,
    val isLocal: Boolean = true,
    val isSynced: Boolean = false,
    val timestamp: ZonedDateTime,
    val mode: ClockMode,
    val direction: ClockDirection?,
    val lookup1Code: String = "0",
    val lookup1Description: String = "",
    val lookup2Code: String = "0",
    val lookup2Description: String = "",
    val quantity: Double = 1.0,
    val originalDirection: String? = null,
    val editRefusalReason: String? = null
)
