/*
 * Turns a decoded catalogue response into domain objects. Category descriptions are looked up by
 * wire name, and entries are filtered to one category and then mapped to Lookup.
 */
package com.quavalia.core.api.lookup

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupCategoryDefinitions

/** Toutes les définitions du catalogue, par catégorie. */
fun DdLookupResponse.toDefinitions(): LookupCategoryDefinitions {
    // If a category appears twice, associate keeps the last description. A missing category yields
    // an empty string through orEmpty.
    val byCat = groupings.associate { it.category to it.description }
    return LookupCategoryDefinitions(
        lookup1Description = byCat[LookupCategory.Lookup1.wireValue()].orEmpty(),
        lookup2Description = byCat[LookupCategory.Lookup2.wireValue()].orEmpty(),
        lookup3Description = byCat[LookupCategory.Lookup3.wireValue()].orEmpty(),
    )
}

/** Les entrées d'une catégorie. */
fun DdLookupResponse.entriesForCategory(category: LookupCategory): List<Lookup> {
    val cat = category.wireValue()
    return entries.filter { it.category == cat }.map { it.toLookup(category) }
}

/**
 * The id joins the category's string form and publicId with a hyphen. deletedBy is always null
 * here.
 */
private fun DdLookupEntryDto.toLookup(category: LookupCategory): Lookup = Lookup(
    id = "${category}-${publicId}",
    category = category,
    code = exportCode,
    description = description,
    deletedAt = deletedAt,
    deletedBy = null,
)

/**
 * Because this when is exhaustive, a new category won't compile until it is given a wire name.
 */
private fun LookupCategory.wireValue(): String = when (this) {
    LookupCategory.Lookup1 -> "Lookup1"
    LookupCategory.Lookup2 -> "Lookup2"
    LookupCategory.Lookup3 -> "Lookup3"
}
