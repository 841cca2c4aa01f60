package com.quavalia.core.api.clock

import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.toClockDirection
import com.quavalia.core.domain.clock.toClockDirectionString
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime

/**
 * Maps [ClockDto] (API format, epoch millis for timestamp) to/from [Clock] (domain format).
 */
fun ClockDto.toClock(): Clock {
    // The local id stays 0; a server row is known to the server and synced, and its _id is kept
    // only as serverId.
    return Clock(
        id = 0,
        isLocal = false,
        isSynced = true,
        serverId = _id,
        employeeId = employeeId,
        timeId = timeId,
        timestamp = timestamp.toZonedDateTime(),
        mode = mode.toClockMode(),
        direction = attendanceState.toClockDirection(),
        lookup1 = lookup1,
        lookup2 = lookup2,
        lookup3 = lookup3,
        quantity = quantity
    )
}

fun Clock.toClockDto(): ClockDto {
    // _id is always null here, so a Clock that already has a serverId is still sent without it.
    return ClockDto(
        _id = null,
        employeeId = employeeId,
        timeId = timeId,
        timestamp = timestamp.toEpochMillisTimestamp(),
        mode = mode.fromClockMode(),
        attendanceState = direction.toClockDirectionString(),
        lookup1 = lookup1,
        lookup2 = lookup2,
        lookup3 = lookup3,
        quantity = quantity
    )
}
