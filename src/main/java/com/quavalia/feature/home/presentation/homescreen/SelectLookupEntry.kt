/*
 * Passes the chosen Lookup to the handler wrapped in a LookupSelected action.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private suspend fun selectLookupEntry(
    onAction: suspend (HomeScreenAction) -> Unit,
    lookup: Lookup,
) {
    onAction(HomeScreenAction.LookupSelected(lookup))
}
