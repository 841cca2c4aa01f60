package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// This class handles the collection of clock in/out data into the HomeScreenViewModel state
class ClockInOutCollector(
    private val viewModel: HomeScreenViewModel
): FlowCollector<Boolean> {
    override suspend fun emit(clockInOutDisabled: Boolean) {
        withContext(Dispatchers.Main) {
            // Stored as received: true disables clock in/out, unlike AccessControlCollector, which
            // inverts its value.
            viewModel.state = viewModel.state.copy(
                clockInOutDisabled = clockInOutDisabled
            )
        }
    }

}
