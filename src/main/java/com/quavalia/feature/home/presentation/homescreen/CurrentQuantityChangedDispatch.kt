/*
 * Fixes a Double quantity at construction, so every invoke() sends CurrentQuantityChanged with
 * that same value to the suspending callback.
 */
package com.quavalia.feature.home.presentation.homescreen

private class CurrentQuantityChangedDispatch(
    private val onAction: suspend (HomeScreenAction) -> Unit,
    private val quantity: Double,
) {
    suspend operator fun invoke() {
        onAction(HomeScreenAction.CurrentQuantityChanged(quantity))
    }
}
