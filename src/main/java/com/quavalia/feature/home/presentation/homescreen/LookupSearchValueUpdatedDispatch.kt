/*
 * Pairs a LookupCategory with a search string, and invoke() bundles both into a LookupSearchEvent
 * inside LookupSearchValueUpdated for the suspending callback.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

private class LookupSearchValueUpdatedDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
    private val lookupCategory: LookupCategory,
    private val searchValue: String,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(lookupCategory, searchValue)))
    }
}
