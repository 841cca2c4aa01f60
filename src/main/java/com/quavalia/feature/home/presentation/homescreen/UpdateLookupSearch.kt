/*
 * Bundles the category and search text into a LookupSearchEvent and sends it as a
 * LookupSearchValueUpdated action.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

private suspend fun updateLookupSearch(
    onAction: suspend (HomeScreenAction) -> Unit,
    category: LookupCategory,
    searchValue: String,
) {
    onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(category, searchValue)))
}
