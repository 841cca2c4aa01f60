/*
 * Clears the search text by passing an empty string, then reports the cancel, all as one
 * no-argument callback.
 */
package com.quavalia.feature.home.presentation.components

internal class LookupSelectorSearchHeaderClear(
    private val onSearchValueChanged: (String) -> Unit,
    private val onSearchCancelled: () -> Unit
) : () -> Unit {
    override fun invoke() {
        onSearchValueChanged("")
        onSearchCancelled()
    }
}
