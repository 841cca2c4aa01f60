package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

/** DTO de (Lookup1 / Lookup2 / Lookup3). catégorie = valeur sérialisée de [LookupCategory]. */
@Serializable
data class DdLookupGroupingDto(
    val category: String,
    val description: String,
)
