/*
 * Stores each emitted string as the lookup state's secondary description, while the nested copy
 * keeps the primary description and other fields as they were.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class SecondaryDescriptionCollector(private val viewModel: HomeScreenViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(
                lookupState = viewModel.state.lookupState.copy(secondaryDescription = value)
            )
        }
    }
}
