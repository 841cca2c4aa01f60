package com.quavalia.feature.home.presentation.homescreen

/** Reset lookup values for lookup 1 to the unsearched ones */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep5() {
    // Reset Lookup 1 Searched
    monitorLookup1Unsearched()
}
