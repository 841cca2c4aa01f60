/*
 * Emits a LookupSelected action for the given Lookup through the suspending action handler.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private suspend fun selectLookupItem(
    onAction: suspend (HomeScreenAction) -> Unit,
    lookup: Lookup,
) {
    onAction(HomeScreenAction.LookupSelected(lookup))
}
