/*
 * Sends TriggerFaceVerification to the handler once, suspending until the handler finishes.
 */
package com.quavalia.feature.home.presentation.homescreen

internal suspend inline fun dispatchTriggerFaceVerification(crossinline onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.TriggerFaceVerification)
}
