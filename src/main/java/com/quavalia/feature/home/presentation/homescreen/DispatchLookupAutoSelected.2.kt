package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/**
 * Suspends until onAction has handled the action; the lookup is passed unchanged.
 */
internal suspend inline fun dispatchLookupAutoSelected(crossinline onAction: suspend (HomeScreenAction) -> Unit, lookup: Lookup) {
    onAction(HomeScreenAction.LookupAutoSelected(lookup))
}
