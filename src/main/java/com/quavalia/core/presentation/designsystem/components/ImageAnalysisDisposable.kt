/*
 * Detaches the analyzer from the given ImageAnalysis use case when the owning effect is disposed;
 * nothing else is released.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.camera.core.ImageAnalysis
import androidx.compose.runtime.DisposableEffectResult

internal class ImageAnalysisDisposable(
    private val imageAnalysis: ImageAnalysis,
) : DisposableEffectResult {
    override fun dispose() {
        imageAnalysis.clearAnalyzer()
    }
}
