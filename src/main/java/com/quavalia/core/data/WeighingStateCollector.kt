/*
 * Mirrors each weighing service state into the service's shared clocking state, recomputing the
 * copy and retrying until compareAndSet succeeds so concurrent changes are not overwritten. A
 * not-ready weight marks the state waiting with zero capped net; a ready weight stores both
 * weights, clears waiting, and only then signals OnWeightReady to the state machine.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.weighing.WeighingServiceState
import kotlinx.coroutines.flow.FlowCollector

internal class WeighingStateCollector(
    private val service: ClockingServiceImpl,
) : FlowCollector<WeighingServiceState> {
    override suspend fun emit(value: WeighingServiceState) {
        when (value) {
            is WeighingServiceState.WeightNotReady -> {
                val flow = service.mClockingState
                do {
                    val prev = flow.value
                    // hasNetWeight follows the gross reading alone: gross 0.0 gives false, 2.5
                    // gives true, while capped net stays 0.0.
                    val next = prev.copy(
                        grossWeight = value.state.normalizedGrossWeight,
                        cappedNetWeight = 0.0,
                        isWaiting = true,
                        hasNetWeight = value.state.normalizedGrossWeight != 0.0,
                    )
                } while (!flow.compareAndSet(prev, next))
            }
            is WeighingServiceState.WeightReady -> {
                val flow = service.mClockingState
                do {
                    val prev = flow.value
                    val next = prev.copy(
                        grossWeight = value.state.normalizedGrossWeight,
                        cappedNetWeight = value.state.cappedNetWeight,
                        isWaiting = false,
                    )
                } while (!flow.compareAndSet(prev, next))
                service.mStateMachine.transition(
                    ClockingServiceImpl.Event.OnWeightReady(value.state)
                )
            }
            // Other weighing states leave the clocking state untouched.
            else -> Unit
        }
    }
}
