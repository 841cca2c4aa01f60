/*
 * Wraps the category and search text in a LookupSearchEvent for the handler.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

private suspend fun dispatchLookupSearchValueUpdated(
  onAction: suspend (HomeScreenAction) -> Unit,
  lookupCategory: LookupCategory,
  searchValue: String,
) {
  // One event carries both values, so the handler always gets the text together with its category.
  onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(lookupCategory, searchValue)))
}
