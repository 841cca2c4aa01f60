/*
 * Turns search mode on and reports an empty query, so every search begins from a blank term.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState

internal fun startSearch(
    isSearching: MutableState<Boolean>,
    onSearchValueChanged: (String) -> Unit
) {
    isSearching.value = true
    onSearchValueChanged("")
}
