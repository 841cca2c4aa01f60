package com.quavalia.core.api.clock

import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockServerState
import com.quavalia.core.domain.clock.ClockUploadSlot
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.clock.toClockDirection
import com.quavalia.core.domain.clock.toClockDirectionString
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime

/**
 * Marks a refused result; everything after it is kept as the reason, e.g. "ERR:duplicate" gives
 * "duplicate".
 */
private const val ERR_PREFIX = "ERR:"

/**
 * Maps a [DdClockRecordDto] returned by the server to the local [Clock] entity.
 */
fun DdClockRecordDto.toClock(): Clock = Clock(
    id                     = 0L,
    isLocal                = false,
    isSynced               = true,
    serverId               = publicId,
    employeeId             = employeePublicId,
    timeId                 = employeePublicId,
    timestamp              = timestamp.toZonedDateTime(),
    mode                   = mode.toClockMode(),
    direction              = attendanceState.toClockDirection(),
    lookup1               = lookup1ExportCode,
    lookup2               = lookup2ExportCode,
    lookup3               = lookup3ExportCode,
    quantity              = quantity,
    clockRawInboxId       = clockRawInboxPublicId,
    localDate              = localDate,
    coordinates            = coordinates.toCoordinateString(),
)

/**
 * Maps a local [Clock] to a [DdClockPushDto] for sending to the server.
 */
fun Clock.toDdClockPushDto(): DdClockPushDto {
    // Only emit the edit-audit fields for a clock that is a pending edit of an already-synced
    // record (originalDirection is set and the clock is not yet synced).
    val isEdit = originalDirection != null && !isSynced
    // When isEdit is false, all three audit fields stay null.
    return DdClockPushDto(
        employeeId             = employeeId,
        timestamp              = timestamp.toEpochMillisTimestamp(),
        mode                   = mode.fromClockMode(),
        attendanceState        = direction.toClockDirectionString(),
        quantity               = quantity,
        lookup1ExportCode      = lookup1,
        lookup2ExportCode      = lookup2,
        lookup3ExportCode      = lookup3,
        coordinates            = coordinates.toDdCoordinates(),
        isStateEdit            = if (isEdit) true else null,
        originalAttendanceState = if (isEdit) originalDirection?.toClockDirection()?.toClockDirectionString() else null,
        stateChangedAt         = if (isEdit) stateChangedAt else null,
    )
}

/**
 * Converts the server's per-item results list into a list of [ClockUploadSlot]s, indexed to
 * match the request order. A refused item without a matching server state maps to null.
 */
fun DdEmployeeClockResponse.toUploadSlots(): List<ClockUploadSlot?> =
    results.mapIndexed { i: Int, r: String ->
        if (!r.startsWith(ERR_PREFIX)) {
            // Any result not starting with the prefix is taken as the new public id, and its
            // position i matches the request order.
            ClockUploadSlot.Accepted(serverId = r)
        } else {
            // Uses getOrNull, so a refused item whose index has no entry in serverStates, or with
            // no serverStates at all, becomes null rather than throwing.
            serverStates?.getOrNull(i)?.let { state ->
                ClockUploadSlot.Refused(
                    code = r.removePrefix(ERR_PREFIX),
                    serverState = ClockServerState(
                        direction = state.attendanceState.toClockDirection().toClockDirectionString(),
                        originalDirection = state.originalAttendanceState?.toClockDirection()?.toClockDirectionString(),
                        stateChangedAt = state.stateChangedAt,
                    ),
                )
            }
        }
    }

/**
 * Parses a "latitude,longitude" string; returns null when missing, malformed or out of range.
 */
fun String?.toDdCoordinates(): DdCoordinatesDto? {
    if (this == null) return null
    val parts = split(",")
    // Parts beyond the second are ignored, so "52.1,5.2,10" parses as 52.1 and 5.2.
    if (parts.size < 2) return null
    val lat = parts[0].trim().toDoubleOrNull() ?: return null
    val lng = parts[1].trim().toDoubleOrNull() ?: return null
    // Both ranges are inclusive; "NaN" parses but fails these checks, so it also yields null.
    if (lat !in -90.0..90.0 || lng !in -180.0..180.0) return null
    return DdCoordinatesDto(latitude = lat, longitude = lng)
}

/**
 * Written in the same order and separator that toDdCoordinates reads, e.g. 52.0 and 5.0 give
 * "52.0,5.0".
 */
fun DdCoordinatesDto?.toCoordinateString(): String? =
    this?.let { "${it.latitude},${it.longitude}" }
