/*
 * Stores the given lookups unfiltered as lookup 1's selection in the view model state.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/** Update unsearched lookup values for lookup 1 */
internal fun HomeScreenViewModel.updateLookup1Unsearched(lookups: List<Lookup>) {
    // State and its lookupState are copied, so all other fields keep their current values.
    state =
        state.copy(
            lookupState = state.lookupState.copy(
                selectedLookup1 = lookups
            )
        )
}
