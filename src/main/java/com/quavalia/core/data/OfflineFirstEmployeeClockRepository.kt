/*
 * Serves employee clock records only from local storage by handing every query to the local data
 * source unchanged. No filtering, merging or remote fetching happens here.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource
import kotlinx.coroutines.flow.Flow
import java.time.ZonedDateTime

class OfflineFirstEmployeeClockRepository(private val localEmployeeClockDataSource: LocalEmployeeClockDataSource) : EmployeeClockRepository {
    override fun getClocksInRange(
        from: ZonedDateTime,
        to: ZonedDateTime
    ): Flow<List<EmployeeClock>> {
        return localEmployeeClockDataSource.getClocksInRange(from, to)
    }

    /**
     * This is a flow form of the filtered query, and its emissions come straight from the data
     * source. How empty employeeIds or modes lists filter is decided by the data source.
     */
    override fun getFilteredClocksAsFlow(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>
    ): Flow<List<EmployeeClock>> {
        return localEmployeeClockDataSource.getFilteredClocksAsFlow(from, to, employeeIds, modes)
    }

    /**
     * This is a one-shot suspend snapshot of the same filtered query.
     */
    override suspend fun getFilteredClocks(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>
    ): List<EmployeeClock> {
        return localEmployeeClockDataSource.getFilteredClocks(from, to, employeeIds, modes)
    }
}
