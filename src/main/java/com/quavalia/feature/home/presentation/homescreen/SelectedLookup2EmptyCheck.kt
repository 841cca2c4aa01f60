/*
 * Reports whether the view model's state holds an empty selectedLookup2, returning true in that
 * case and false otherwise.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

class SelectedLookup2EmptyCheck (private val model: HomeScreenViewModel) {

    suspend operator fun invoke(value: Lookup): Boolean {
        if (model.state.lookupState.selectedLookup2.isEmpty()) {
            return true
        }
        return false
    }
}
