/*
 * Serializable request carrying a from/to range and the clock IDs to check.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class FetchMissingNonAttendanceRecordsRequest(
    val from: Long,
    val to: Long,
    val clockIds: List<String>,
)
