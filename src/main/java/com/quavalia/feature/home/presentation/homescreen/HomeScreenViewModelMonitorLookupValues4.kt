package com.quavalia.feature.home.presentation.homescreen

/** Reset lookup values for lookup 2 to the unsearched ones */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep4() {
    // Reset Lookup 2 Searched
    monitorLookup2Unsearched()
}
