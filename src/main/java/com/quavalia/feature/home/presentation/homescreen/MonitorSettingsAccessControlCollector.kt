package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * @param model The HomeScreenViewModel instance.
 */
class MonitorSettingsAccessControlCollector(private val model: HomeScreenViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(enforceAccessControl: Boolean) = withContext(Dispatchers.Main) {
        // Enforcing access control locks the auth method.
        model.state = model.state.copy(
            isAuthMethodLocked = enforceAccessControl
        )
    }
}
