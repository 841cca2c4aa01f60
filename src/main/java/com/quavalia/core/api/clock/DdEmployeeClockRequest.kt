/*
 * Serializable request body; clocks has no default, so decoding requires it.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class DdEmployeeClockRequest(
    val clocks: List<DdClockPushDto>,
)
