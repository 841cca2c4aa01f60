/*
 * Writes a fixed lookup into the home screen state as the first selected lookup whenever it is
 * invoked with a coroutine scope.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

import kotlinx.coroutines.CoroutineScope

class FirstLookupSetter(private val model: HomeScreenViewModel, private val firstLookup: Lookup) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Each nested copy keeps every other lookup and screen field unchanged; there is no
        // dispatcher switch here.
        model.state =
            model.state.copy(
                lookupState =
                    model.state.lookupState.copy(
                        selectedLookup1 = firstLookup,
                    ),
            )
    }
}
