/*
 * Copies each emitted clock in/out setting into the home screen state flag that disables clocking,
 * with one state replacement per value.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsClockInOutCollector(private val model: HomeScreenViewModel) :
    FlowCollector<Boolean> {
    /**
     * Switching to the main dispatcher keeps these state writes on the main thread.
     */
    override suspend fun emit(disableClockInOut: Boolean): Unit = withContext(Dispatchers.Main) {
        model.state = model.state.copy(
            isClockInOutDisabled = disableClockInOut,
        )
    }
}
