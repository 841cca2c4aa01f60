package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

/**
 * Response for clock synchronization.
 */
@Serializable
data class ClockSyncResponse(
    /** Clocks reported as missing. */
    val missing: List<ClockDto>,
)
