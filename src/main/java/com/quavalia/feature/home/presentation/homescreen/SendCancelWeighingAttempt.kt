/*
 * Hands CancelWeighingAttempt to the given suspending handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendCancelWeighingAttempt(onAction: suspend (HomeScreenAction) -> Unit) = onAction(HomeScreenAction.CancelWeighingAttempt)
