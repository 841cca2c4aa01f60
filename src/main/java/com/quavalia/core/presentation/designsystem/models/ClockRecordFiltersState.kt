/*
 * Holds the filter criteria for clock records: a date-time window, allowed clock modes and
 * employee ids.
 */
package com.quavalia.core.presentation.designsystem.models

import com.quavalia.core.domain.clock.ClockMode
import java.time.LocalDate
import java.time.LocalTime

/**
 * Defaults cover today from 00:00 to 23:59 with the four listed modes and no employee ids; each
 * construction reads both dates from the system clock.
 */
data class ClockRecordFiltersState(
    val fromDate: LocalDate = LocalDate.now(),
    val fromTime: LocalTime = LocalTime.MIDNIGHT,
    val toDate: LocalDate = LocalDate.now(),
    val toTime: LocalTime = LocalTime.MIDNIGHT.plusHours(23).plusMinutes(59),
    val clockModes: List<ClockMode> =
        listOf(
            ClockMode.TimeAttendance,
            ClockMode.Piecework,
            ClockMode.Weighing,
            ClockMode.JobCosting,
        ),
    val employeeIds: List<String> = emptyList(),
)
