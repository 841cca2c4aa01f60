/*
 * Sends the CancelFaceVerification action, which carries no data, to the caller's suspending
 * action handler.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun cancelFaceVerification(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.CancelFaceVerification)
}
