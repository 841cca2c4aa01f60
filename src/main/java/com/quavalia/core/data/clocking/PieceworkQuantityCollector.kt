/*
 * Stores each emitted quantity as the config's default piecework quantity. Unless the config marks
 * that default as overridden, it also copies the quantity into the current clocking state.
 */
package com.quavalia.core.data.clocking

import kotlinx.coroutines.flow.FlowCollector

internal class PieceworkQuantityCollector(
    private val clockingService: ClockingServiceImpl,
) : FlowCollector<Double> {

    override suspend fun emit(value: Double) {
        val configReference = clockingService.mWorkflowConfig
        do {
            val config = configReference.get()
        } while (!configReference.compareAndSet(config, config.copy(defaultPieceworkQuantity = value)))
        // For example, emitting 5.0 with the override off sets the state's quantity to 5.0; with
        // the override on, the state keeps its own quantity.
        if (!clockingService.mWorkflowConfig.get().overrideDefaultPieceworkQuantity) {
            val stateReference = clockingService.mCurrentClockingState
            do {
                val clockingState = stateReference.get()
            } while (!stateReference.compareAndSet(clockingState, clockingState.copy(pieceworkQuantity = value)))
        }
    }
}
