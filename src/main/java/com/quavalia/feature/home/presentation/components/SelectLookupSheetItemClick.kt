/*
 * Binds a selection callback to one lookup, giving a no-argument click handler that passes that
 * lookup.
 */
package com.quavalia.feature.home.presentation.components

import com.quavalia.core.domain.lookup.Lookup

internal class SelectLookupSheetItemClick(
    private val onValueChange: (Lookup?) -> Unit,
    private val itemValue: Lookup
) : () -> Unit {
    override fun invoke() {
        onValueChange(itemValue)
    }
}
