/*
 * Copies each Boolean emitted by a flow into the home screen's piecework quantity lock flag, one
 * emission at a time.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class PieceworkLockCollector(private val model: HomeScreenViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The write runs on the main dispatcher, so a flow collected in the background still
        // updates state there.
        withContext(Dispatchers.Main) {
            model.state = model.state.copy(
                pieceworkState =
                    model.state.pieceworkState.copy(
                        isCurrentPieceworkQuantityLocked = value,
                    ),
            )
        }
    }
}
