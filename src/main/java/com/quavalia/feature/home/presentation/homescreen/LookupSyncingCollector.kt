/*
 * Forwards each lookup syncing flag to the view model's applyLookupSyncFlag without keeping it
 * here.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.flow.FlowCollector

internal class LookupSyncingCollector(
    private val viewModel: HomeScreenViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(syncing: Boolean) {
        viewModel.applyLookupSyncFlag(syncing)
    }
}
