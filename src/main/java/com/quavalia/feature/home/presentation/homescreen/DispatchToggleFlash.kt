/*
 * Forwards HomeScreenAction.ToggleFlash to the supplied handler and awaits it.
 */
package com.quavalia.feature.home.presentation.homescreen

internal suspend inline fun dispatchToggleFlash(crossinline onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ToggleFlash)
}
