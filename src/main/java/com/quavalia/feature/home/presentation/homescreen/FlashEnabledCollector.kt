/*
 * Writes each emitted flash setting into the home screen state, replacing only flashEnabled.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.flow.FlowCollector

internal class FlashEnabledCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(flashEnabled: Boolean) {
        viewModel.state = viewModel.state.copy(flashEnabled = flashEnabled)
    }
}
