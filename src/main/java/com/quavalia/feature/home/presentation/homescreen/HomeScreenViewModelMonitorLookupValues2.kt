package com.quavalia.feature.home.presentation.homescreen

/** Refresh unsearched lookup values for lookup 2 */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep2() {
    // Lookup 2 Unsearched
    monitorLookup2Unsearched()
}
