package com.quavalia.feature.home.presentation.homescreen

/** Refresh searched lookup values for lookup 1 */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep3(event: LookupSearchEvent) {
    // Lookup 1 Searched
    val searchValue1: String = event.searchValue.lowercase()
    // Lowercased first, so "Abc" and "ABC" arrive as the same term.
    monitorLookup1Searched(searchValue1)
}
