package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

/** Response from the clock sync endpoint */
@Serializable
data class DdClockSyncResponse(
    val records: List<DdClockRecordDto> = emptyList(),
    val fullResend: Boolean = false,
)
