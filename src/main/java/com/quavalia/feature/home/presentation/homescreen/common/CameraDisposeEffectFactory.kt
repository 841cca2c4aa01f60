/*
 * Builds the camera cleanup result for a disposable effect from the analysis use case, its
 * executor and the shared provider state. The effect scope passed in is ignored. Each call returns
 * a new CameraDisposableEffect over the same three objects.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import java.util.concurrent.ExecutorService

private class CameraDisposeEffectFactory(
  private val imageAnalysis: ImageAnalysis,
  private val cameraExecutor: ExecutorService,
  private val cameraProvider: MutableState<ProcessCameraProvider?>
) : (DisposableEffectScope) -> DisposableEffectResult {
  override fun invoke(disposableEffectScope: DisposableEffectScope): DisposableEffectResult {
    return CameraDisposableEffect(imageAnalysis, cameraExecutor, cameraProvider)
  }
}
