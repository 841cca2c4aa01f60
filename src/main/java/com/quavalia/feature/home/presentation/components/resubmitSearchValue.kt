package com.quavalia.feature.home.presentation.components

import androidx.compose.runtime.MutableState

/**
 * Re-trigger search with current query.
 */
internal fun resubmitSearchValue(searchValue: MutableState<String>, onSearchValueChanged: (String) -> Unit): () -> Unit = {
    onSearchValueChanged(searchValue.value)
}
