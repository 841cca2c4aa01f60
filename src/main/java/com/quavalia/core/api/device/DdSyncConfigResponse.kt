package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

/**
 * Sync configuration for this device.
 *
 * @param clockBloomFilterSizeHint Suggested Bloom filter size for this device.
 */
@Serializable
data class DdSyncConfigResponse(
    val clockBloomFilterSizeHint: Int,
)
