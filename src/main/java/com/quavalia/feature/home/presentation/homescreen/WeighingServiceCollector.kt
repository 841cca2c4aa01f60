/*
 * Sends weighing service updates to the view model's ready or not-ready handlers, and drops every
 * update outside weighing mode.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.weighing.WeighingServiceState

import kotlinx.coroutines.flow.FlowCollector

class WeighingServiceCollector(private val model: HomeScreenViewModel) : FlowCollector<WeighingServiceState> {
    override suspend fun emit(value: WeighingServiceState) {
        // Weighing updates only matter while in weighing mode
        if (model.state.currentMode != ClockMode.Weighing) {
            return
        }

        // Each update runs in the collecting coroutine's context, and any other state variant
        // causes no change.
        if (value is WeighingServiceState.WeightReady) {
            model.onWeightReady(value.state)
        }

        if (value is WeighingServiceState.WeightNotReady) {
            model.onWeightNotReady(value.state)
        }
    }
}
