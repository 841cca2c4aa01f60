/*
 * Hands the OnLeave action to the given suspending handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendLeave(onAction: suspend (HomeScreenAction) -> Unit) = onAction(HomeScreenAction.OnLeave)
