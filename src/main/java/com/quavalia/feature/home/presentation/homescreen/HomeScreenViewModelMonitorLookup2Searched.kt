/*
 * Narrows the given lookups to those matching the search value and stores them as lookup 2's
 * selection in state.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/** Update searched lookup values for lookup 2 */
internal fun HomeScreenViewModel.updateLookup2Searched(
    lookups: List<Lookup>,
    searchValue: String
) {
    // filter keeps the input order; if nothing matches, an empty list is stored.
    val lookupsSearched: List<Lookup> =
        lookups.filter { lookup -> filterLookupBySearchTerm(lookup, searchValue) }
    state = state.copy(
        lookupState = state.lookupState.copy(
            selectedLookup2 = lookupsSearched
        )
    )
}
