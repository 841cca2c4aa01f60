/*
 * Stores each Lookup a flow emits as selectedLookup2 in the view model's state, on the main
 * dispatcher.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class LookupStateCollector (private val model: HomeScreenViewModel) : FlowCollector<Lookup> {
    override suspend fun emit(value: Lookup) {

        withContext(Dispatchers.Main) {
            // Copies both nested levels, so state is reassigned as a new object with the other
            // fields kept, not mutated in place.
            model.state = model.state
                .copy(lookupState = model.state.lookupState.copy(selectedLookup2 = value))
        }
    }
}
