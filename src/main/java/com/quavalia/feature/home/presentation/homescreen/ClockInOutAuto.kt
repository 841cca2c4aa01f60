/*
 * Forwards HomeScreenAction.ClockInOutAuto to the suspending handler and waits for it to return.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun clockInOutAuto(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ClockInOutAuto)
}
