/*
 * Stores the given lookups unfiltered as lookup 2's selection, replacing whatever list was there
 * before.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/** Update unsearched lookup values for lookup 2 */
internal fun HomeScreenViewModel.updateLookup2Unsearched(lookups: List<Lookup>) {
    // Only selectedLookup2 changes; the other lookupState fields are carried over by copy.
    state =
        state.copy(
            lookupState = state.lookupState.copy(
                selectedLookup2 = lookups
            )
        )
}
