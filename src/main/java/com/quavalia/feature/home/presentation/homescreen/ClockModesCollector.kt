package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.clock.toClockMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class ClockModesCollector(private val viewModel: HomeScreenViewModel) : FlowCollector<List<Int>> {
    override suspend fun emit(value: List<Int>) {
        // Reads and replaces state on the main thread, the same thread every collector here uses
        // for its update.
        withContext(Dispatchers.Main) {
            val availableModes = value.map { it.toClockMode() }
            // Fall back to the first enabled mode when the requested one is no longer available
            if (availableModes.isNotEmpty() && availableModes.contains(viewModel.requestedMode).not()) {
                // The lambda flags modes missing from the new list.
                viewModel.applyClockMode(availableModes[0]) { !availableModes.contains(it) }
            }
            viewModel.state = viewModel.state.copy(availableModes = availableModes)
        }
    }
}
