package com.quavalia.feature.home.presentation.homescreen

/** Refresh searched lookup values for lookup 2 */
internal suspend fun HomeScreenViewModel.monitorLookupValuesStep6(event: LookupSearchEvent) {
    // Lookup 2 Searched
    val searchValue2: String = event.searchValue.lowercase()
    // Lowercased first, so "Abc" and "ABC" arrive as the same term.
    monitorLookup2Searched(searchValue2)
}
