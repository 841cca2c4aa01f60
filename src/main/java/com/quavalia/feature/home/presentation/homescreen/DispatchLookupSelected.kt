/*
 * Forwards the chosen lookup, unchanged, to the handler as LookupSelected.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private suspend fun dispatchLookupSelected(
  onAction: suspend (HomeScreenAction) -> Unit,
  lookup: Lookup,
) {
  onAction(HomeScreenAction.LookupSelected(lookup))
}
