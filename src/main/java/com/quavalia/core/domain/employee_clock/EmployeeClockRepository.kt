/*
 * Declares the reads for employee clock records within a from/to window. getClocksInRange and
 * getFilteredClocksAsFlow return Flows of lists, while the suspend functions return one list per
 * call.
 */
package com.quavalia.core.domain.employee_clock

import com.quavalia.core.domain.clock.ClockMode
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

interface EmployeeClockRepository {
    fun getClocksInRange(
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): Flow<List<EmployeeClock>>

    suspend fun getFilteredClocks(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): List<EmployeeClock>

    fun getFilteredClocksAsFlow(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): Flow<List<EmployeeClock>>

    /**
     * Unlike getFilteredClocks, employeeIds may be null here, and onlyUnsynchronized adds a filter
     * on sync state.
     */
    suspend fun getClocksForExport(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>?,
        modes: List<ClockMode>,
        onlyUnsynchronized: Boolean,
    ): List<EmployeeClock>
}
