/*
 * A closed set of lookup categories, so a when over them can be exhaustive.
 */
package com.quavalia.core.domain.lookup

sealed interface LookupCategory {
    data object Lookup1 : LookupCategory
    data object Lookup2 : LookupCategory
    data object Lookup3 : LookupCategory
}
