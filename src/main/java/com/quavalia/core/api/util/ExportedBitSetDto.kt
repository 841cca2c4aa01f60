package com.quavalia.core.api.util

import kotlinx.serialization.Serializable

/**
 * Data transfer object format for exchanging a
 * bit set to and from the server.
 */
@Serializable
data class ExportedBitSetDto(
    val size: Int,
    val content: String
)
