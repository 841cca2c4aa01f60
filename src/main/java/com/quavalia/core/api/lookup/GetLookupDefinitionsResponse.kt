/*
 * Serializable response carrying three non-null description strings, none of them optional.
 */
package com.quavalia.core.api.lookup

import kotlinx.serialization.Serializable

@Serializable
data class GetLookupDefinitionsResponse(
    val lookup1Description: String,
    val lookup2Description: String,
    val lookup3Description: String,
)
