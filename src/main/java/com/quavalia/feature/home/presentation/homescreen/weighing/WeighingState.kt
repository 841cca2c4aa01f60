/*
 * Immutable set of weight figures, all defaulting to 0.0; as a data class, copy() changes only the
 * named fields.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

data class WeighingState(
    val currentMeasuredWeight: Double = 0.0,
    val pickerTotal: Double = 0.0,
    val teamTotal: Double = 0.0,
    val weightLimit: Double = 0.0,
    val actualNetWeight: Double = 0.0,
    val readyWeight: Double = 0.0
)
