/*
 * Holds gross, tare and net weight, each defaulting to zero.
 */
package com.quavalia.core.domain.weighing

data class MonitoringState(
    val gross: Double = 0.0,
    val tare: Double = 0.0,
    val nett: Double = 0.0
)
