package com.quavalia.core.domain.clock

import java.time.ZonedDateTime

/**
 * Clock domain model.
 * Represents a single clock entry (entry/exit).
 */
data class Clock(
    val id: Long = 0,

    // Local/sync metadata
    val isLocal: Boolean = true,
    val isSynced: Boolean = false,
    val serverId: String? = null,

    // Core identifiers
    val employeeId: String,
    val timeId: String,

    // When the clock event occurred (timezone-preserving)
    val timestamp: ZonedDateTime,

    // Configuration for this clock entry
    val mode: ClockMode,
    val direction: ClockDirection,

    // Optional metadata fields
    val lookup1: String = "0",
    val lookup2: String = "0",
    val lookup3: String = "0",
    val quantity: Double = 0.0,
    val clockRawInboxId: String? = null,
    val localDate: String? = null,
    val coordinates: String? = null,

    // Direction history and edit state
    val originalDirection: String? = null,
    val stateChangedAt: Long? = null,
    val editRefusalReason: String? = null
)
