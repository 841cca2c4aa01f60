/*
 * Converts lookup transfer objects into domain models, and maps each lookup category to the
 * integer sent over the API.
 */
package com.quavalia.core.api.lookup

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupCategoryDefinitions

/**
 * Builds the id from the category's string form, a hyphen and _id; _id also becomes the code.
 */
fun LookupEntryDto.fromDto(category: LookupCategory): Lookup = Lookup(
    description = description,
    code = _id,
    category = category,
    id = "$category-$_id",
    deletedAt = deletedAt,
    deletedBy = deletedBy
)

fun GetLookupDefinitionsResponse.fromDto(): LookupCategoryDefinitions = LookupCategoryDefinitions(
    lookup1Description = lookup1Description,
    lookup2Description = lookup2Description,
    lookup3Description = lookup3Description
)

/**
 * There is no else branch, so a new category must be mapped here before the code compiles.
 */
fun LookupCategory.toDto(): Int = when (this) {
    LookupCategory.Lookup1 -> 1
    LookupCategory.Lookup2 -> 2
    LookupCategory.Lookup3 -> 3
}
