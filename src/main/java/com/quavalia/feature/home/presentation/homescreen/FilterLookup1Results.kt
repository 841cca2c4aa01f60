/*
 * Replaces lookup1Results with the entries of the list that filterLookupBySearchTerm accepts for
 * the search value.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

internal fun HomeScreenViewModel.filterLookup1Results(
    list: List<Lookup>,
    searchValue: String,
) {
    state =
        state.copy(
            lookupState = state.lookupState.copy(lookup1Results = list.filter { filterLookupBySearchTerm(it, searchValue) }),
        )
}
