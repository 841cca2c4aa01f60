package com.quavalia.core.domain.clock

/** Server-side state of a clock, reported with a refused upload slot. */
data class ClockServerState(
    val direction: String,
    val originalDirection: String?,
    val stateChangedAt: Long?,
)
