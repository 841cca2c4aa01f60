/*
 * Serializable coordinates; decoding without altitude yields 0.0, since latitude and longitude are
 * required.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class DdCoordinatesDto(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = 0.0,
)
