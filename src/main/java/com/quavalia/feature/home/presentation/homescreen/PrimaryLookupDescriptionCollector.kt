/*
 * Copies each emitted string into the home screen's first lookup description, keeping the other
 * state fields unchanged.
 */
package com.quavalia.feature.home.presentation.homescreen

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class PrimaryLookupDescriptionCollector(private val model: HomeScreenViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The write runs on the main dispatcher, so a flow collected in the background still
        // updates state there.
        withContext(Dispatchers.Main) {
            model.state = model.state.copy(
                lookupState =
                    model.state.lookupState.copy(
                        description1 = value,
                    ),
            )
        }
    }
}
