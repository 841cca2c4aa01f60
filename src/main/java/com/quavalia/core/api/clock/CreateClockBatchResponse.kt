/*
 * Serializable list of CreateClockResponse entries, where any entry may be null.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class CreateClockBatchResponse(
    val results: List<CreateClockResponse?>
)
