/*
 * Forwards HomeScreenAction.ClockOut to the suspending handler and waits for it to return.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockOut(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockOut)
}
