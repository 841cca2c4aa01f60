package com.quavalia.core.data

import com.quavalia.core.domain.clock.ClockingState
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/**
 * [FlowCollector] that observes the default piecework quantity setting and syncs the
 * value into [ClockingWorkflowConfiguration] and, when no override is in effect,
 * also updates [ClockingState.pieceworkQuantity].
 */
class DefaultPieceworkQuantityCollector(
    private val service: ClockingServiceImpl
) : FlowCollector<Double> {
    override suspend fun emit(defaultPieceworkQuantity: Double) {
        // The configuration is written first, so it holds the new default even when the clocking
        // state is left alone.
        service.mWorkflowConfiguration.update {
            it.copy(defaultPieceworkQuantity = defaultPieceworkQuantity)
        }
        // While an override is in effect, the current quantity is kept and only the stored default
        // changes.
        if (!service.mWorkflowConfiguration.value.overrideDefaultPieceworkQuantity) {
            service.mClockingState.update {
                it.copy(pieceworkQuantity = defaultPieceworkQuantity)
            }
        }
    }
}
