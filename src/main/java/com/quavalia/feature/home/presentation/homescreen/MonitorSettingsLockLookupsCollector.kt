/*
 * Applies each emitted lock-lookups setting to the nested lookup state and leaves that state's
 * other fields as they were.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsLockLookupsCollector(private val model: HomeScreenViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(lockLookups: Boolean) = withContext(Dispatchers.Main) {
        // Both the outer state and lookupState are copied, because only isLocked changes inside
        // the nested value.
        model.state = model.state.copy(
            lookupState = model.state.lookupState.copy(isLocked = lockLookups)
        )
    }
}
