package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

/** Clock state as reported by the server. */
@Serializable
data class DdClockServerStateDto(
    val attendanceState: String,
    val originalAttendanceState: String? = null,
    val stateChangedAt: Long? = null,
)
