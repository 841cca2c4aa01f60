/*
 * Serializable request that sends a from/to Long pair plus a list of clockIds strings.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
data class FetchMissingRemoteRecordsRequest(
    val from: Long,
    val to: Long,
    val clockIds: List<String>
)
