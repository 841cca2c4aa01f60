package com.quavalia.core.api.util

import com.quavalia.core.domain.util.ExportedBitSet
import com.quavalia.core.domain.util.ExportedBloomFilter

/**
 * Convert an internal domain model object of
 * a bit set to data transfer object format.
 *
 * @return [ExportedBitSetDto], data transfer object version
 */
fun ExportedBitSet.toDto(): ExportedBitSetDto {
    // Size and content are copied as they are.
    return ExportedBitSetDto(
        size = this.size,
        content = this.content
    )
}

/**
 * Convert an internal domain model object of
 * a bloom filter to data transfer object format.
 *
 * @return [ExportedBloomFilterDto], data transfer object version
 */
fun ExportedBloomFilter.toDto(): ExportedBloomFilterDto {
    // The underscore-prefixed DTO names become the JSON keys, and hashCount is sent as _nbHashes.
    return ExportedBloomFilterDto(
        _size = this.size,
        _seed = this.seed,
        _nbHashes = this.hashCount,
        _filter = this.filter.toDto()
    )
}
