/*
 * Closed set of service states: idle, or a not-ready, ready or monitoring snapshot wrapping the
 * matching state class.
 */
package com.quavalia.core.domain.weighing

sealed class WeighingServiceState {
    data object Idle: WeighingServiceState()
    data class WeightNotReady(val state: WeightNotReadyState): WeighingServiceState()
    data class WeightReady(val state: WeightReadyState): WeighingServiceState()
    data class MonitoringWeight(val state: MonitoringState): WeighingServiceState()
}
