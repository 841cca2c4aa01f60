/*
 * Serves employee clock records by handing each query, unchanged, to the local clock data source.
 * Nothing is fetched remotely, cached, merged or filtered here, so range bounds, filters and
 * sorting follow only the data source's rules.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.domain.employee_clock.EmployeeClockRepository
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.Flow

class EmployeeClockRepositoryImpl(
    private val localEmployeeClockDataSource: LocalEmployeeClockDataSource,
) : EmployeeClockRepository {

    /**
     * The ZonedDateTime bounds go through as given, so any time-zone normalisation and whether the
     * ends are inclusive is decided by the data source.
     */
    override fun getClocksInRange(
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): Flow<List<EmployeeClock>> = localEmployeeClockDataSource.getClocksInRange(from, to)

    override fun getFilteredClocksAsFlow(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): Flow<List<EmployeeClock>> =
            localEmployeeClockDataSource.getFilteredClocksAsFlow(from, to, employeeIds, modes)

    override suspend fun getFilteredClocks(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): List<EmployeeClock> =
            localEmployeeClockDataSource.getFilteredClocks(from, to, employeeIds, modes)

    /**
     * Unlike the filtered queries, employeeIds is nullable here. Both a null list and the
     * onlyUnsynchronized flag pass straight through, so their meaning lives in the data source.
     */
    override suspend fun getClocksForExport(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>?,
        modes: List<ClockMode>,
        onlyUnsynchronized: Boolean,
    ): List<EmployeeClock> =
            localEmployeeClockDataSource.getClocksForExport(
                    from, to, employeeIds, modes, onlyUnsynchronized)
}
