/*
 * Stores each emitted Loadable face template count, unchanged, in the view model's
 * totalFaceTemplates.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.Loadable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class FaceTemplateCountCollector(
    private val viewModel: DataManagementScreenViewModel,
) : FlowCollector<Loadable<Int>> {
    override suspend fun emit(value: Loadable<Int>) {
        // Switching to Main keeps the read-copy-write of state on one thread.
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(totalFaceTemplates = value)
        }
    }
}
