package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

/**
 * Wire DTO for a lookup entry.
 */
@Serializable
data class DdLookupEntryDto(
    val publicId: String,
    val category: String,
    val exportCode: String,
    val description: String,
    val deletedAt: String? = null,
)
