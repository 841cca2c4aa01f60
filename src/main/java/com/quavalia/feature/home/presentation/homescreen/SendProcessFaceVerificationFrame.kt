/*
 * Wraps the bitmap in a ProcessFaceVerificationFrame action and suspends until the handler that
 * receives it returns.
 */
package com.quavalia.feature.home.presentation.homescreen

import android.graphics.Bitmap

suspend fun sendProcessFaceVerificationFrame(
    bitmap: Bitmap,
    onAction: suspend (HomeScreenAction) -> Unit
) = onAction(HomeScreenAction.ProcessFaceVerificationFrame(bitmap))
