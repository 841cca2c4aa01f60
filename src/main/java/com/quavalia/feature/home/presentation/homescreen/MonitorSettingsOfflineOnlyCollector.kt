/*
 * Mirrors the emitted offline-only device setting into the home screen state, with one whole-state
 * replacement per value on the main dispatcher.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsOfflineOnlyCollector(private val model: HomeScreenViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(isOfflineOnlyDevice: Boolean) = withContext(Dispatchers.Main) {
        model.state = model.state.copy(
            isOfflineOnlyDevice = isOfflineOnlyDevice
        )
    }
}
