/*
 * Stores each emitted Loadable count of unsynchronized templates, unchanged, in the view model's
 * totalUnsynchronizedTemplates field.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.Loadable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class UnsynchronizedTemplateCountCollector(
    private val viewModel: DataManagementScreenViewModel,
) : FlowCollector<Loadable<Int>> {
    override suspend fun emit(value: Loadable<Int>) {
        // Writing on Main keeps the read-copy-write of state on one thread.
        withContext(Dispatchers.Main) {
            viewModel.state =
                viewModel.state.copy(totalUnsynchronizedTemplates = value)
        }
    }
}
