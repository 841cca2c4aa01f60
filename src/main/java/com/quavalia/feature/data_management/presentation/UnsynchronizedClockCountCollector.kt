/*
 * Stores each emitted Loadable count of unsynchronized clock records, unchanged, in the view
 * model's totalUnsynchronizedClockRecords.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.Loadable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class UnsynchronizedClockCountCollector(
    private val viewModel: DataManagementScreenViewModel,
) : FlowCollector<Loadable<Int>> {
    override suspend fun emit(value: Loadable<Int>) {
        // Writing on Main keeps the read-copy-write of state on one thread.
        withContext(Dispatchers.Main) {
            viewModel.state = viewModel.state.copy(totalUnsynchronizedClockRecords = value)
        }
    }
}
