/*
 * Writes each emitted camera direction string into the view model's shared state as
 * cameraDirection, using an atomic update.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CameraDirectionCollector(private val viewModel: FaceTemplateManagerViewModel) :
    FlowCollector<String> {
    override suspend fun emit(value: String) {
        viewModel._state.update { state ->
            state.copy(cameraDirection = value)
        }
    }
}
