/*
 * Reports whether the first selected lookup in the home screen's current state is empty.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

class LookupEmptyCheck(private val model: HomeScreenViewModel) : suspend (Lookup) -> Boolean {
    override suspend operator fun invoke(lookup: Lookup) = model.state.lookupState.selectedLookup1.isEmpty()
}
