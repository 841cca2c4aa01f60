/*
 * Serializable shape of one lookup entry; its two deletion fields may be null.
 */
package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

@Serializable
data class LookupEntryDto(
    val _id: String,
    val systemId: String,
    val description: String,
    val deletedAt: String?,
    val deletedBy: String?
)
