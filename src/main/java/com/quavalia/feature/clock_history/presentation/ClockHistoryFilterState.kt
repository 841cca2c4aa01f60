package com.quavalia.feature.clock_history.presentation

import com.quavalia.core.domain.clock.ClockMode
import java.time.LocalDate
import java.time.LocalTime

/**
 * Filter state for clock history presentation layer.
 * Defaults to the whole of today, all clock modes and no selected employees.
 */
data class ClockHistoryFilterState(
    val fromDate: LocalDate = LocalDate.now(),
    val fromTime: LocalTime = LocalTime.MIDNIGHT,
    val toDate: LocalDate = LocalDate.now(),
    val toTime: LocalTime = LocalTime.MIDNIGHT.plusHours(24 - 1).plusMinutes(59),
    val clockModes: List<ClockMode> = listOf(
        ClockMode.TimeAttendance,
        ClockMode.Piecework,
        ClockMode.Weighing,
        ClockMode.JobCosting
    ),
    val employeeIds: List<String> = emptyList()
)
