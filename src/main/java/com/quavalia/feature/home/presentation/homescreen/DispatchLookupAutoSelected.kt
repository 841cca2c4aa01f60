package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/**
 * Sends LookupAutoSelected, not LookupSelected, so the two reach onAction as distinct actions.
 */
private suspend fun dispatchLookupAutoSelected(
  onAction: suspend (HomeScreenAction) -> Unit,
  lookup: Lookup,
) {
  onAction(HomeScreenAction.LookupAutoSelected(lookup))
}
