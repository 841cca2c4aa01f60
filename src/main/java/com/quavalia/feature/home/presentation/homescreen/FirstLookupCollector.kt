/*
 * Forwards each Lookup a flow emits to the view model's selectFirstLookup, making one call per
 * emission.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class FirstLookupCollector (private val model: HomeScreenViewModel) : FlowCollector<Lookup> {
    override suspend fun emit(value: Lookup) {

        // Makes the call on Dispatchers.Main, whatever dispatcher the flow emits on.
        withContext(Dispatchers.Main) {
            model.selectFirstLookup(value)
        }
    }
}
