/*
 * Identical to clockOut: dispatches ClockOut through the handler and suspends until done.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockOutAlt(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockOut)
}
