package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState

/**
 * Callback when search query changes.
 */
internal fun searchValueChanged(searchValue: MutableState<String>, onSearchValueChanged: (String) -> Unit): (String) -> Unit = { value ->
    searchValue.value = value
    onSearchValueChanged(value)
}
