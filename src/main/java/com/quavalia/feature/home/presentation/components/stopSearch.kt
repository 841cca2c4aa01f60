/*
 * Turns search mode off and reports an empty query; it differs from startSearch only in the flag
 * value.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState

internal fun stopSearch(
    isSearching: MutableState<Boolean>,
    onSearchValueChanged: (String) -> Unit
) {
    isSearching.value = false
    onSearchValueChanged("")
}
