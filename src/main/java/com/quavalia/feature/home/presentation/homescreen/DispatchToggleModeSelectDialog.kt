/*
 * Sends ToggleModeSelectDialog to the handler; this action carries no data.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun dispatchToggleModeSelectDialog(onAction: suspend (HomeScreenAction) -> Unit) {
  onAction(HomeScreenAction.ToggleModeSelectDialog)
}
