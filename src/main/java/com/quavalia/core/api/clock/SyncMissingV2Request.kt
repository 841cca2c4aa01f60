/*
 * Serializable request carrying Long from and to bounds and a filter string.
 */
package com.quavalia.core.api.clock

import kotlinx.serialization.Serializable

@Serializable
internal data class SyncMissingV2Request(val from: Long, val to: Long, val filter: String)
