/*
 * Packs a lookup category and its search text into one event for the handler.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

private suspend fun dispatchLookupSearchValueChanged(
  onAction: suspend (HomeScreenAction) -> Unit,
  lookupCategory: LookupCategory,
  searchValue: String,
) {
  // Sends LookupSearchValueUpdated, the same action that dispatchLookupSearchValueUpdated sends.
  onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(lookupCategory, searchValue)))
}
