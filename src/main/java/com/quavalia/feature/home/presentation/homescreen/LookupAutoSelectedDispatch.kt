/*
 * Binds one Lookup at construction, and invoke() wraps it in HomeScreenAction.LookupAutoSelected
 * and suspends while the callback handles it.
 */
package com.quavalia.feature.home.presentation.homescreen

import com.quavalia.core.domain.lookup.Lookup

private class LookupAutoSelectedDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
    private val lookup: Lookup,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.LookupAutoSelected(lookup))
    }
}
