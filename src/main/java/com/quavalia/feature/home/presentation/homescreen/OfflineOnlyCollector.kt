/*
 * Copies each emitted offline-only flag into the home screen state, changing only
 * isOfflineOnlyDevice.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// Collects the offline-only device setting into the home screen state.
class OfflineOnlyCollector(
    private val viewModel: HomeScreenViewModel
) : FlowCollector<Boolean> {
    override suspend fun emit(offlineOnly: Boolean) {
        // The state write runs on the main thread, whichever dispatcher collects the flow.
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(isOfflineOnlyDevice = offlineOnly)
        }
    }

}
