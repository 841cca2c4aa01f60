/*
 * Replaces a selector value that is missing from the available lookups with the first lookup, but
 * does nothing while a search is running.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState
import com.quavalia.core.domain.lookup.Lookup

/**
 * Initial side effect: verify or set valid initial value.
 */
internal fun lookupSelectorInitialCheck(availableValues: List<Lookup>, currentValue: Lookup, onValueChange: (Lookup) -> Unit, isSearching: MutableState<Boolean>) {
    if (!availableValues.contains(currentValue) && !isSearching.value) {
        // If the list is empty, the function returns early, so onValueChange is never called and
        // the current value stays.
        val start = availableValues.firstOrNull() ?: return
        onValueChange(start)
    }
}
