/*
 * Passes the ToggleCameraDirection action to the handler, suspending until handling completes.
 */
package com.quavalia.feature.home.presentation.homescreen

internal suspend inline fun dispatchToggleCameraDirection(crossinline onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ToggleCameraDirection)
}
