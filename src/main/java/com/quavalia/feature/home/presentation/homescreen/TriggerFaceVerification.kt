/*
 * Asks the handler to start face verification by sending the data-free TriggerFaceVerification
 * action.
 */
package com.quavalia.feature.home.presentation.homescreen

private suspend fun triggerFaceVerification(onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.TriggerFaceVerification)
}
