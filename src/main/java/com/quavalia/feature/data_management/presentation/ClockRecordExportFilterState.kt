/*
 * Immutable filter state for clock-record exports, defaulting to today from midnight to 23:59:00,
 * four clock modes, RecordScope.All, EmployeeScope.All and no employee IDs.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.clock.ClockMode
import java.time.LocalDate
import java.time.LocalTime

/**
 * Each date default calls LocalDate.now() when an instance is built, so copy() keeps the earlier
 * dates.
 */
data class ClockRecordExportFilterState(
		val fromDate : LocalDate = LocalDate.now(),
		val fromTime : LocalTime = LocalTime.MIDNIGHT,

		val toDate : LocalDate = LocalDate.now(),
		val toTime : LocalTime = LocalTime.MIDNIGHT.plusHours(23).plusMinutes(59),

		val clockModes : List<ClockMode> = listOf(
				ClockMode.TimeAttendance,
				ClockMode.Piecework,
				ClockMode.Weighing,
				ClockMode.JobCosting
		),

		val recordScope : RecordScope = RecordScope.All,
		val employeeScope : EmployeeScope = EmployeeScope.All,

		val employeeIds : List<String> = emptyList(),
		)
