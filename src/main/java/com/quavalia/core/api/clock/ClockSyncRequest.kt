package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

/**
 * Request for clock synchronization.
 */
@Serializable
data class ClockSyncRequest(
    /** Start of time range to sync. */
    val from: Long,
    
    /** End of time range to sync. */
    val to: Long,
    
    /** IDs of the clocks. */
    val clockIds: List<Long>,
    
    /** Whether to include attendance records. */
    val includeAttendanceRecords: Boolean,

    /** Whether to include unit records. */
    val includeUnitRecords: Boolean,
)
