package com.quavalia.core.api.util

import kotlinx.serialization.Serializable

/**
 * Data transfer object format for exchanging a
 * bloom filter to and from the server
 */
@Serializable
data class ExportedBloomFilterDto(
    val _size: Int,
    val _seed: Int,
    val _nbHashes: Int,
    val _filter: ExportedBitSetDto
)
