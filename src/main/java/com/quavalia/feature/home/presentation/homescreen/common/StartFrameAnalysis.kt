/*
 * Registers a CameraX analyzer that converts each frame to a bitmap and hands it to a suspending
 * processor on the camera executor.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.graphics.Bitmap

import androidx.camera.core.ImageAnalysis

import java.util.concurrent.ExecutorService

import kotlinx.coroutines.runBlocking

class StartFrameAnalysis(
    private val imageAnalysis: ImageAnalysis,
    private val cameraExecutor: ExecutorService,
    private val onProcessFrame: suspend (Bitmap) -> Unit
) {
    operator fun invoke() {
        imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
            val bitmap = imageProxy.toCustomBitmap()
            // Blocks the camera executor until the frame is processed, then releases it.
            runBlocking {
                onProcessFrame(bitmap)
            }
            // Closing the proxy returns its image buffer to ImageAnalysis so later frames can be
            // delivered, and it happens only after processing returns.
            imageProxy.close()
        }
    }
}
