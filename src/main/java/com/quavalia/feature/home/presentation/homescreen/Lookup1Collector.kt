package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

internal class Lookup1Collector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<List<Lookup>> {
    override suspend fun emit(lookups: List<Lookup>) {
        // Lookup fields are updated on Main, the same dispatcher Lookup2Collector uses.
        withContext(Dispatchers.Main) {
            // Always track the live values; the first emission is also kept as the
            // frozen snapshot when a lookup sync is in progress.
            viewModel.liveLookup1 = lookups
            // Only the first emission can become the frozen snapshot, and only if a sync is
            // already running.
            if (!viewModel.lookup1Loaded) {
                viewModel.lookup1Loaded = true
                if (viewModel.lookupSyncInProgress) {
                    viewModel.frozenLookup1 = lookups
                }
            }
            // Published after every emission, not just the first.
            viewModel.publishLookups()
        }
    }
}
