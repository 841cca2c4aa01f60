/*
 * Copies each emitted flash setting into the view model's shared state as flashEnabled, using
 * update so concurrent writes aren't lost.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class FlashEnabledCollector(private val viewModel: FaceTemplateManagerViewModel) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        viewModel._state.update { state ->
            state.copy(flashEnabled = value)
        }
    }
}
