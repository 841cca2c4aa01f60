/*
 * Identical to clockIn: forwards HomeScreenAction.ClockIn to the handler and suspends until it
 * finishes.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockInAlt(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockIn)
}
