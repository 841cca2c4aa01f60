package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

// A class that handles the collection of access control data
class AccessControlCollector(
    private val viewModel: HomeScreenViewModel
): FlowCollector<Boolean> {
    override suspend fun emit(accessControl: Boolean) {
        withContext(Dispatchers.Main) {
            // The flow reports whether access control is enabled and state stores the inverse, so
            // true becomes false: without access control the service picks in or out itself.
            viewModel.state = viewModel.state.copy(
                automaticInOut = !accessControl
            )
        }
    }

}
