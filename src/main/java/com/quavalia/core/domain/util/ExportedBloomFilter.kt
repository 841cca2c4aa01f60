/*
 * Carries size, seed, hashCount and an ExportedBitSet together as one immutable value.
 */
package com.quavalia.core.domain.util

data class ExportedBloomFilter(
    val size: Int,
    val seed: Int,
    val hashCount: Int,
    val filter: ExportedBitSet
)
