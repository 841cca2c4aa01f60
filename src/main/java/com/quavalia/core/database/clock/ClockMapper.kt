package com.quavalia.core.database.clock

import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime

/**
 * Converts domain [Clock] to Room [ClockEntity].
 */
fun Clock.toClockEntity(): ClockEntity = ClockEntity(
    id = id,
    isLocal = isLocal,
    isSynced = isSynced,
    serverId = serverId,
    employeeId = employeeId,
    timeId = timeId,
    timestamp = timestamp.toEpochMillisTimestamp(),
    mode = mode.fromClockMode(),
    direction = direction.toEntity(),
    lookup1 = lookup1,
    lookup2 = lookup2,
    lookup3 = lookup3,
    quantity = quantity,
    clockRawInboxId = clockRawInboxId,
    localDate = localDate,
    coordinates = coordinates,
    originalDirection = originalDirection,
    stateChangedAt = stateChangedAt,
    editRefusalReason = editRefusalReason
)

/**
 * Converts Room [ClockEntity] to domain [Clock].
 */
fun ClockEntity.toClock(): Clock = Clock(
    id = id,
    isLocal = isLocal,
    isSynced = isSynced,
    serverId = serverId,
    employeeId = employeeId,
    timeId = timeId,
    timestamp = timestamp.toZonedDateTime(),
    mode = mode.toClockMode(),
    direction = direction.toClockDirection(),
    lookup1 = lookup1,
    lookup2 = lookup2,
    lookup3 = lookup3,
    quantity = quantity,
    clockRawInboxId = clockRawInboxId,
    localDate = localDate,
    coordinates = coordinates,
    originalDirection = originalDirection,
    stateChangedAt = stateChangedAt,
    editRefusalReason = editRefusalReason
)
