/*
 * Binds one Lookup at construction, and each invoke() forwards it as
 * HomeScreenAction.LookupSelected to the suspending callback, waiting for it.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private class LookupSelectedDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
    private val lookup: Lookup,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.LookupSelected(lookup))
    }
}
