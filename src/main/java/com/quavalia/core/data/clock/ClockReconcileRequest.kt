package com.quavalia.core.data.clock

import com.quavalia.core.data.util.BloomFilter
import com.quavalia.core.data.util.HeldHash

/**
 * Builds the bloom-filter reconcile request for each backend.
 *
 * The RC variant sends an empty held hash; the DD variant sends the hash of the natural keys.
 */
internal object ClockReconcileRequest {

    fun buildForRc(
        serverIds: List<String>,
        seedServerId: String?,
        sizeHint: Int,
    ): ReconcileFilter = ReconcileFilter(
        filter = optimalBloom(serverIds, sizeHint).apply { seedServerId?.let { add(it) } }.toBase64String(),
        heldHash = "",
    )

    /**
     * The held hash covers only naturalKeys, not the seed added to the filter.
     */
    fun buildForDd(
        naturalKeys: List<String>,
        seedNaturalKey: String?,
        sizeHint: Int,
    ): ReconcileFilter = ReconcileFilter(
        filter = optimalBloom(naturalKeys, sizeHint).apply { seedNaturalKey?.let { add(it) } }.toBase64String(),
        heldHash = HeldHash.compute(naturalKeys),
    )

    /**
     * The size argument is at least elements.size + 1, leaving room for the seed; e.g. 100 keys
     * with hint 50 gives 101.
     */
    private fun optimalBloom(elements: List<String>, sizeHint: Int) =
        BloomFilter.createOptimalFromElementList(
            elements,
            maxOf(sizeHint, elements.size + 1),
            0.01,
        )
}
