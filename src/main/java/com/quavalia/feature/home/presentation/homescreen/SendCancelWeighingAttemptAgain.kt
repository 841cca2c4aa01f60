/*
 * Hands CancelWeighingAttempt to the given suspending handler, the same action that
 * sendCancelWeighingAttempt sends.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendCancelWeighingAttemptAgain(onAction: suspend (HomeScreenAction) -> Unit) = onAction(HomeScreenAction.CancelWeighingAttempt)
