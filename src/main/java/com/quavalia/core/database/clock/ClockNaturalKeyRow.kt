package com.quavalia.core.database.clock

/**
 * Projection of the columns that make up a clock's natural key.
 */
data class ClockNaturalKeyRow(
    val timeId: String,
    val timestamp: Long,
    val direction: String,
)
