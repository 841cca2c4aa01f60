/*
 * Forwards a ClockIn action to the given handler and suspends until the handler returns.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun dispatchClockIn(onAction: suspend (HomeScreenAction) -> Unit) {
  onAction(HomeScreenAction.ClockIn)
}
