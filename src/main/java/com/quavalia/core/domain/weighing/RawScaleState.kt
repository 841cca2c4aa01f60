/*
 * Holds one scale reading's weights and status flags.
 */
package com.quavalia.core.domain.weighing

data class RawScaleState(
    val grossWeight: Double = 0.0,
    val netWeight: Double = 0.0,
    val tareWeight: Double = 0.0,
    val isTare: Boolean = false,
    val isZeroed: Boolean = false,
    val isHold: Boolean = false,
    val isStable: Boolean = false,
    ) {
    /**
     * `&&` binds before `||`, so this is zero when flagged, or when gross is strictly within ±0.1,
     * such as 0.05.
     */
    fun isZero(): Boolean = isZeroed || grossWeight < 0.1 && grossWeight > -0.1
}
