/*
 * Binds a CameraX preview and an image analysis use case to a lifecycle. It waits for the process
 * camera provider, clears earlier bindings, routes the preview into the view's surface and binds
 * both use cases. Any exception is printed and swallowed, which leaves the camera unbound.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun bindCameraProvider(
  context: Context,
  preview: Preview,
  previewView: PreviewView,
  lifecycleOwner: LifecycleOwner,
  cameraSelector: CameraSelector,
  imageAnalysis: ImageAnalysis,
  cameraProvider: MutableState<ProcessCameraProvider?>
) {
  try {
    val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
    // Wait for the provider off the main thread
    val provider = withContext(Dispatchers.IO) { cameraProviderFuture.get() }
    // The provider is stored before binding, so cleanup that reads this state can still unbind if
    // binding below throws.
    cameraProvider.value = provider
    provider.unbindAll()
    preview.setSurfaceProvider(previewView.surfaceProvider)
    provider.bindToLifecycle(lifecycleOwner, cameraSelector, preview, imageAnalysis)
  } catch (e: Exception) {
    e.printStackTrace()
  }
}
