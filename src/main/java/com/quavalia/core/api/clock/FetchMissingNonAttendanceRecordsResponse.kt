/*
 * Serializable response holding the ClockDto entries reported as missing for the request.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class FetchMissingNonAttendanceRecordsResponse(
    val missing: List<ClockDto>,
)
