/*
 * Renders one lazy-list row for a lookup and marks it selected when its id equals the current
 * value's id.
 */
package com.quavalia.feature.home.presentation.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.quavalia.core.domain.lookup.Lookup

internal class SelectLookupSheetItem(
    private val values: List<Lookup>,
    private val currentValue: Lookup?,
    private val onValueChange: (Lookup?) -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Throws if index is outside values.
        val itemValue = values[index]
        LookupListItem(
            item = itemValue,
            selected = currentValue?.id == itemValue.id,
            onClick = SelectLookupSheetItemClick(onValueChange, itemValue))
    }
}
