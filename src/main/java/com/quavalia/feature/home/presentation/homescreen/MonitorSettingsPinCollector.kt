package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsPinCollector(private val model: HomeScreenViewModel) : FlowCollector<String?> {
    override suspend fun emit(pin: String?) = withContext(Dispatchers.Main) {
        // A null pin clears supervisorPin while keeping the other lookupState fields.
        model.state = model.state.copy(
            lookupState = model.state.lookupState.copy(supervisorPin = pin.orEmpty())
        )
    }
}
