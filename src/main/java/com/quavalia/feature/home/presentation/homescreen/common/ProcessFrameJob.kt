/*
 * Binds one bitmap to a suspending frame handler so it can run later as a no-argument job.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap

class ProcessFrameJob(
    private val onProcessFrame: suspend (Bitmap) -> Unit,
    private val bitmap: Bitmap
) {
    suspend operator fun invoke() = onProcessFrame(bitmap)
}
