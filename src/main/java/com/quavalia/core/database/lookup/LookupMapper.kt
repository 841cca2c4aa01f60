/*
 * Converts between the domain Lookup and the stored LookupEntity, translating LookupCategory to
 * and from the integer kept in the category column.
 */
package com.quavalia.core.database.lookup

import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory

fun LookupCategory.toEntity(): Int = when (this) {
    LookupCategory.Lookup1 -> 1
    LookupCategory.Lookup2 -> 2
    LookupCategory.Lookup3 -> 3
}

/**
 * Any integer other than 1, 2 or 3, such as 0 or 7, becomes Lookup1, so saving that Lookup back
 * stores 1.
 */
fun Int.fromEntity(): LookupCategory = when (this) {
    1 -> LookupCategory.Lookup1
    2 -> LookupCategory.Lookup2
    3 -> LookupCategory.Lookup3
    else -> LookupCategory.Lookup1 // Default
}

fun LookupEntity.fromEntity(): Lookup {
    return Lookup(
        id = this.id,
        description = this.description,
        code = this.code,
        category = this.category.fromEntity(),
        deletedAt = this.deletedAt,
        deletedBy = this.deletedBy
    )
}

fun Lookup.toEntity(): LookupEntity {
    return LookupEntity(
        id = this.id,
        description = this.description,
        code = this.code,
        category = this.category.toEntity(),
        deletedAt = this.deletedAt,
        deletedBy = this.deletedBy
    )
}
