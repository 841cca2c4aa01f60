/*
 * Builds a LookupSearchEvent from the category and the search text, passed on unchanged, then
 * hands it to the handler inside LookupSearchValueUpdated.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

private suspend fun updateLookupSearchValue(
    onAction: suspend (HomeScreenAction) -> Unit,
    category: LookupCategory,
    searchValue: String,
) {
    onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(category, searchValue)))
}
