/*
 * Sends HomeScreenAction.ClockIn to the caller's suspending handler and returns once that handler
 * completes.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockIn(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockIn)
}
