/*
 * Sends ClockIn to the handler and suspends until the handler finishes.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun dispatchClockInSecond(onAction: suspend (HomeScreenAction) -> Unit) {
  onAction(HomeScreenAction.ClockIn)
}
