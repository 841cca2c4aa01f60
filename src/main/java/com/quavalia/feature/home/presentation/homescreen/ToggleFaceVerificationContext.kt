/*
 * Sends the ToggleFaceVerificationContext action, which carries no data, to the caller's action
 * handler.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun toggleFaceVerificationContext(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ToggleFaceVerificationContext)
}
