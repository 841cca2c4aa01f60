package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

/**
 * Catalogue des 3 catégories (Lookup1 / Lookup2 / Lookup3).
 *
 * Les libellés des **catégories** viennent de [DdLookupGroupingDto].
 * Identifiants : catégories par nom (`category`), entrées par `publicId`.
 */
@Serializable
data class DdLookupResponse(
    val groupings: List<DdLookupGroupingDto> = emptyList(),
    val entries: List<DdLookupEntryDto> = emptyList(),
)
