package com.quavalia.core.domain.clock

/** Clock records received from a sync, and whether the server resent them all. */
data class ClockSyncResult(
    val records: List<Clock>,
    val fullResend: Boolean,
)
