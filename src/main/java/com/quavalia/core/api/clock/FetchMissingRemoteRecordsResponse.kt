/*
 * Serializable response body that holds the ClockDto list under the JSON key "missing".
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class FetchMissingRemoteRecordsResponse(
    val missing: List<ClockDto>
)
