/*
 * Passes HomeScreenAction.ClockMark to the suspending handler and returns after the handler
 * finishes.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockMark(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockMark)
}
