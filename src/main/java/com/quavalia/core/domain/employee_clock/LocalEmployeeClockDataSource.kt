/*
 * Declares the same four clock queries as EmployeeClockRepository, with matching names, parameters
 * and return types, so a repository implementation can pass each call straight through to local
 * storage.
 */
package com.quavalia.core.domain.employee_clock

import com.quavalia.core.domain.clock.ClockMode
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

interface LocalEmployeeClockDataSource {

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

    /**
     * Takes the same filters as getFilteredClocks, but returns a Flow instead of a single
     * suspended list.
     */
    fun getFilteredClocksAsFlow(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): Flow<List<EmployeeClock>>

    /**
     * This is the only query here whose employee list is nullable and that takes an
     * onlyUnsynchronized flag.
     */
    suspend fun getClocksForExport(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>?,
        modes: List<ClockMode>,
        onlyUnsynchronized: Boolean,
    ): List<EmployeeClock>
}
