/*
 * Wraps the given quantity in a CurrentQuantityChanged action and passes it to the suspending
 * handler.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun changeCurrentQuantity(
    onAction: suspend (HomeScreenAction) -> Unit,
    quantity: Double,
) {
    onAction(HomeScreenAction.CurrentQuantityChanged(quantity))
}
