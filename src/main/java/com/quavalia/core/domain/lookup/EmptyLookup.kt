/*
 * Builds the placeholder shown when no lookup is chosen: its code "0" makes isZero true and
 * isEmpty false.
 */
package com.quavalia.core.domain.lookup

fun emptyLookup(category: LookupCategory): Lookup =
    Lookup(
        description = "Not Selected",
        code = "0",
        category = category,
        id = "",
        deletedAt = null,
        deletedBy = null
    )
