/*
 * Keeps a Lookup fixed at construction, and every invoke() wraps it in
 * HomeScreenAction.LookupSelected and suspends until the callback finishes.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private class LookupSelectedDispatchSecond(
    private val onAction: suspend (HomeScreenAction) -> Unit,
    private val lookup: Lookup,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.LookupSelected(lookup))
    }
}
