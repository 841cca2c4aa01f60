package com.quavalia.core.data.face

/**
 * A 2-D isotropic similarity: points are taken relative to the origin, rotated
 * and scaled, then moved to the destination.
 */
internal class Similarity2(
    val scale: Float,
    val cosA: Float,
    val sinA: Float,
    val originX: Float,
    val originY: Float,
    val destX: Float,
    val destY: Float,
) {
    /**
     * Example: scale 2, no rotation, origin (1,1), destination (0,0) maps (3,1) to (4,0).
     */
    fun forward(x: Float, y: Float): Pair<Float, Float> {
        val dx = x - originX
        val dy = y - originY
        return scale * (cosA * dx - sinA * dy) + destX to
            scale * (sinA * dx + cosA * dy) + destY
    }
}
