/*
 * Stores each second lookup list on the view model on the main dispatcher, then asks the view
 * model to publish lookups.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class Lookup2Collector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<List<Lookup>> {
    override suspend fun emit(lookups: List<Lookup>) {
        withContext(Dispatchers.Main) {
            viewModel.liveLookup2 = lookups
            // Only the first emission sets lookup2Loaded. If a sync is running at that moment,
            // that list also becomes frozenLookup2, and later emissions update only liveLookup2.
            if (!viewModel.lookup2Loaded) {
                viewModel.lookup2Loaded = true
                if (viewModel.lookupSyncInProgress) {
                    viewModel.frozenLookup2 = lookups
                }
            }
            viewModel.publishLookups()
        }
    }
}
