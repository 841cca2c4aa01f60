/*
 * Immutable filter for clock-record exports: a date-time range, clock modes, optional employee IDs
 * and an unsynchronized-only flag.
 */
package com.quavalia.feature.data_management.domain

import com.quavalia.core.domain.clock.ClockMode
import java.time.ZonedDateTime

data class ExportClockFilters(
        val from: ZonedDateTime,
        val to: ZonedDateTime,
        val clockModes: List<ClockMode>,
        val employeeIds: List<String>?,
        val onlyUnsynchronized: Boolean
)
