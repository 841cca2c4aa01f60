/*
 * Mirrors each emitted flag into the quantity-lock field of the piecework state by rebuilding the
 * view model state with copy.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class LockQuantityCollector(private val viewModel: HomeScreenViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Writes happen on the main dispatcher, whatever context the flow emits from.
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(pieceworkState = viewModel.state.pieceworkState.copy(isQuantityLocked = value))
        }
    }
}
