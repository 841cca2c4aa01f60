/*
 * Hands the OnEnter action to the given suspending handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendEnter(onAction: suspend (HomeScreenAction) -> Unit) = onAction(HomeScreenAction.OnEnter)
