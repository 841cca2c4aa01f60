/*
 * Copies each emitted description into the view model's lookup state and leaves every other state
 * field unchanged.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class DescriptionCollector(private val viewModel: HomeScreenViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // State is written on the main dispatcher.
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(lookupState = viewModel.state.lookupState.copy(description = value))
        }
    }
}
