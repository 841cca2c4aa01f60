/*
 * Identical to clockInOutAuto: dispatches ClockInOutAuto through the handler and suspends until
 * done.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockInOutAutoAlt(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockInOutAuto)
}
