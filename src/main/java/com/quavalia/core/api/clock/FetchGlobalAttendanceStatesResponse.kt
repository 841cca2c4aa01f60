/*
 * Serializable response body that holds the ClockDto list under the JSON key "states".
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class FetchGlobalAttendanceStatesResponse(
    val states: List<ClockDto>
)
