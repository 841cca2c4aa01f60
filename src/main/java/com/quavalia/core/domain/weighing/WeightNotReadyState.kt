/*
 * Normalized gross, net and capped net weights, each defaulting to zero.
 */
package com.quavalia.core.domain.weighing

data class WeightNotReadyState(
    val normalizedGrossWeight: Double = 0.0,
    val normalizedNet: Double = 0.0,
    val cappedNet: Double = 0.0
)
