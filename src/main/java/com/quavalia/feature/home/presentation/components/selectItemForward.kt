package com.quavalia.feature.home.presentation.components

import com.quavalia.core.domain.lookup.Lookup
import kotlinx.coroutines.Job

/**
 * Select an item from the list.
 */
internal fun selectItemForward(selectItem: (Lookup) -> Job): (Lookup) -> Unit = { item ->
    selectItem(item)
}
