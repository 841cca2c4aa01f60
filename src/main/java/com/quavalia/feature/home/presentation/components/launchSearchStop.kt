/*
 * Builds a no-argument callback that launches stopSearch in the given scope on each call, which
 * turns search mode off with an empty query.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchSearchStop(
    scope: CoroutineScope,
    onSearchValueChanged: (String) -> Unit,
    isSearching: MutableState<Boolean>
): () -> Unit = {
    scope.launch {
        stopSearch(
            isSearching = isSearching,
            onSearchValueChanged = onSearchValueChanged
        )
    }
}
