/*
 * Module-internal request body carrying one enrollment code, serialized with kotlinx
 * serialization.
 */
package com.quavalia.core.data.models

import kotlinx.serialization.Serializable

@Serializable
internal data class DdEnrollRequest(
    val enrollmentCode: String,
)
