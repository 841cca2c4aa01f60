package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

/**
 * Sends LookupAutoSelected, not LookupSelected, so the two reach onAction as distinct actions.
 * Suspends until onAction has handled the action; the lookup is passed unchanged.
 */
internal suspend inline fun dispatchLookupAutoSelected(crossinline onAction: suspend (HomeScreenAction) -> Unit, lookup: Lookup) {
    onAction(HomeScreenAction.LookupAutoSelected(lookup))
}
