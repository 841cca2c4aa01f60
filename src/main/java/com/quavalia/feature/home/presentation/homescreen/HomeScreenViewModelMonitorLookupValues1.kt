package com.quavalia.feature.home.presentation.homescreen

/** Refresh unsearched lookup values for lookup 1 */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep1() {
    // Lookup 1 Unsearched
    monitorLookup1Unsearched()
}
