/*
 * Serializable holder of a single non-null String id field.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class CreateClockResponse(
    val id: String
)
