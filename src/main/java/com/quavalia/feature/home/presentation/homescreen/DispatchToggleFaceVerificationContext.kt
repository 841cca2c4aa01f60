/*
 * Sends ToggleFaceVerificationContext to the handler; the inlined lambda cannot return
 * non-locally.
 */
package com.quavalia.feature.home.presentation.homescreen

internal suspend inline fun dispatchToggleFaceVerificationContext(crossinline onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.ToggleFaceVerificationContext)
}
