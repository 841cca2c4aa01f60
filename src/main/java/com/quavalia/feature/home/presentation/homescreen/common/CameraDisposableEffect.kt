/*
 * Camera cleanup for when a Compose disposable effect is disposed: it removes the analyzer, shuts
 * down the analysis executor and unbinds the stored provider.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

internal class CameraDisposableEffect(
  private val imageAnalysis: ImageAnalysis,
  private val cameraExecutor: ExecutorService,
  private val cameraProvider: MutableState<ProcessCameraProvider?>
) : DisposableEffectResult {
  override fun dispose() {
    imageAnalysis.clearAnalyzer()
    cameraExecutor.shutdown()
    // The state is null if the provider was never stored, and then nothing is unbound.
    cameraProvider.value?.unbindAll()
  }
}
