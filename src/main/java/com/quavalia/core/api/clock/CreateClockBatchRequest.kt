/*
 * Serializable wrapper holding a list of ClockDto values under the key clocks.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class CreateClockBatchRequest(
    val clocks: List<ClockDto>
)
