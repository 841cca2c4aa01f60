/*
 * Hands CancelFaceVerification to the given suspending handler and suspends until it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

suspend fun sendCancelFaceVerification(onAction: suspend (HomeScreenAction) -> Unit) =
    onAction(HomeScreenAction.CancelFaceVerification)
