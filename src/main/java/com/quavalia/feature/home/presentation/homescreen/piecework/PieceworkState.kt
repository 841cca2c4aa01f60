/*
 * Immutable piecework values; quantity defaults to 1.0, totals to zero, unlocked.
 */
package com.quavalia.feature.home.presentation.homescreen.piecework

data class PieceworkState(
    val currentQuantity: Double = 1.0,
    val pickerTotal: Double = 0.0,
    val teamTotal: Double = 0.0,
    val isQuantityLocked: Boolean = false,
)
