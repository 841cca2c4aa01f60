/*
 * Bundles a lookup category and search text into a LookupSearchEvent, then sends it to the handler
 * as LookupSearchValueUpdated.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.LookupCategory

suspend fun lookupSearchValueUpdated(
    onAction: suspend (HomeScreenAction) -> Unit,
    lookupCategory: LookupCategory,
    searchValue: String,
) {
    // The search text is not trimmed or checked here, so empty text is forwarded as it is.
    onAction(HomeScreenAction.LookupSearchValueUpdated(LookupSearchEvent(lookupCategory, searchValue)))
}
