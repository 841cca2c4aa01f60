/*
 * Forwards HomeScreenAction.CancelFaceVerification to the supplied handler and suspends until it
 * returns.
 */
package com.quavalia.feature.home.presentation.homescreen

internal suspend inline fun dispatchCancelFaceVerification(crossinline onAction: suspend (HomeScreenAction) -> Unit) {
    onAction(HomeScreenAction.CancelFaceVerification)
}
