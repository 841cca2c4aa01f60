package com.quavalia.core.domain.face

/**
 * Counts consecutive looks whose clipped-pixel fraction exceeds 15%; three in a row signal
 * strong sunlight. A single non-clipping look resets the count.
 */
class SunlightHint {
    private var clippedLooks = 0

    fun onLook(clippedFraction: Float): Boolean {
        // A look at exactly 0.15 does not count and restarts the run.
        clippedLooks = if (clippedFraction > 0.15f) clippedLooks + 1 else 0
        return clippedLooks >= 3
    }

    fun reset() {
        clippedLooks = 0
    }
}
