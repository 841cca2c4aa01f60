/*
 * Releases camera resources when the effect is disposed: it marks the display frozen, shuts down
 * the camera executor, unbinds everything from the provider if one was loaded, and recycles the
 * last displayed bitmap.
 */
package com.quavalia.core.presentation.designsystem.components

import android.graphics.Bitmap

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class CameraResourcesDisposable(
    private val displayLock: Any,
    private val cameraExecutor: ExecutorService,
    private val latestDisplay: AtomicReference<Bitmap?>,
    private val frozenFlag: AtomicBoolean,
    private val cameraProvider: MutableState<ProcessCameraProvider?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set while holding displayLock, so other code holding the same lock sees the
        // freeze consistently.
        synchronized(displayLock) {
            frozenFlag.set(true)
        }
        cameraExecutor.shutdown()
        cameraProvider.value?.unbindAll()

        // getAndSet clears the reference first, so this bitmap is recycled at most once here.
        latestDisplay.getAndSet(null)?.takeIf { !it.isRecycled }?.recycle()
    }
}
