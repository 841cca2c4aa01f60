/*
 * Copies each emitted camera direction string into the home screen state, leaving every other
 * field unchanged.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.flow.FlowCollector

internal class CameraDirectionCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<String> {
    override suspend fun emit(cameraDirection: String) {
        viewModel.state = viewModel.state.copy(cameraDirection = cameraDirection)
    }
}
