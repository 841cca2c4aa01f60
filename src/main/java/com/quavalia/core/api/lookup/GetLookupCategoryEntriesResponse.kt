/*
 * Serializable response body that carries a list of lookup entries.
 */
package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

@Serializable
data class GetLookupCategoryEntriesResponse(
    val entries: List<LookupEntryDto>,
)
