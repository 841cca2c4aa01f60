/*
 * Converts between the domain EmployeeClock and the flat EmployeeClockEntity join row. Every field
 * is copied by name, and only the timestamp, mode and direction pass through the clock and domain
 * conversion helpers.
 */
package com.quavalia.core.database.employee_clock

import com.quavalia.core.database.clock.toClockDirection
import com.quavalia.core.database.clock.toClockMode
import com.quavalia.core.database.clock.toEntity
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.employee_clock.EmployeeClock

/**
 * The timestamp becomes epoch milliseconds, the unit the DAO range bounds compare against, and the
 * direction is converted only when present.
 */
fun EmployeeClock.toEntity() = EmployeeClockEntity(
    id = id,
    isLocal = isLocal,
    isSynced = isSynced,
    timestamp = timestamp.toEpochMillisTimestamp(),
    mode = mode.toEntity(),
    direction = direction?.toEntity(),
    lookup1Code = lookup1Code,
    lookup1Description = lookup1Description,
    lookup2Code = lookup2Code,
    lookup2Description = lookup2Description,
    quantity = quantity,
    originalDirection = originalDirection,
    editRefusalReason = editRefusalReason,

    employeeId = employeeId,
    employeeNumber = employeeNumber,
    employeeTimeId = employeeTimeId,
    employeeFirstName = employeeFirstName,
    employeeLastName = employeeLastName,
)

/**
 * A null direction column becomes ClockDirection.Mark, so callers never receive a null direction
 * from here. Lookup descriptions pass through as stored, including the 'Unknown' text the DAO
 * substitutes for unmatched codes.
 */
fun EmployeeClockEntity.fromEntity() = EmployeeClock(
    id = id,
    isLocal = isLocal,
    isSynced = isSynced,
    timestamp = timestamp.toZonedDateTime(),
    mode = mode.toClockMode(),
    direction = direction?.toClockDirection() ?: ClockDirection.Mark,
    lookup1Code = lookup1Code,
    lookup1Description = lookup1Description,
    lookup2Code = lookup2Code,
    lookup2Description = lookup2Description,
    quantity = quantity,
    originalDirection = originalDirection,
    editRefusalReason = editRefusalReason,

    employeeId = employeeId,
    employeeNumber = employeeNumber,
    employeeTimeId = employeeTimeId,
    employeeFirstName = employeeFirstName,
    employeeLastName = employeeLastName,
)
