/*
 * Holds the gross, net and tare weights the screen shows, each starting at zero.
 */
package com.quavalia.weight_readings.presentation

data class WeightReadingsScreenState(
    val grossWeight: Double = 0.0,
    val netWeight: Double = 0.0,
    val tareWeight: Double = 0.0
)
