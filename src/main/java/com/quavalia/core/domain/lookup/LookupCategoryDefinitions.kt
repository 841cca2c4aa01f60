/*
 * Carries one description string for each of the three lookup categories.
 */
package com.quavalia.core.domain.lookup

data class LookupCategoryDefinitions(
    val lookup1Description: String,
    val lookup2Description: String,
    val lookup3Description: String
)
