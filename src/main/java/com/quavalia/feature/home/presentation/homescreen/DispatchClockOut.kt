/*
 * Forwards a ClockOut action to the handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun dispatchClockOut(onAction: suspend (HomeScreenAction) -> Unit) {
  onAction(HomeScreenAction.ClockOut)
}
