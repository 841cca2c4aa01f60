/*
 * Raw scale value plus four status flags.
 */
package com.quavalia.core.domain.weighing

/**
 * An unprocessed scale reading.
 */
data class ScaleReading(
    val value: Double = 0.0,
    val flagTare: Boolean = false,
    val flagZero: Boolean = false,
    val flagHold: Boolean = false,
    val flagStable: Boolean = false,
) {
    /**
     * Zero if the zero flag is set or the value is strictly within ±0.1, e.g. 0.05 counts but 0.1
     * doesn't.
     */
    val isZero: Boolean get() = flagZero || value < 0.1 && value > -0.1
}
