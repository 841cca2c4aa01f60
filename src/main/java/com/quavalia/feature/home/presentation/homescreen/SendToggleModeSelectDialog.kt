/*
 * Hands ToggleModeSelectDialog to the given suspending handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendToggleModeSelectDialog(onAction: suspend (HomeScreenAction) -> Unit) =
    onAction(HomeScreenAction.ToggleModeSelectDialog)
