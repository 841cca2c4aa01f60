/*
 * Wraps the given Lookup in a LookupSelected action and suspends until the handler returns.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private suspend fun selectLookup(
    onAction: suspend (HomeScreenAction) -> Unit,
    lookup: Lookup,
) {
    onAction(HomeScreenAction.LookupSelected(lookup))
}
