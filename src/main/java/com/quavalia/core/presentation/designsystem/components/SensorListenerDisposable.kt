/*
 * Unregisters the ambient light listener, then clears its owner in AmbientLight, so the listener
 * is removed before the published value is cleared.
 */
package com.quavalia.core.presentation.designsystem.components

import android.hardware.SensorManager

import androidx.compose.runtime.DisposableEffectResult

import com.quavalia.core.domain.face.AmbientLight

internal class SensorListenerDisposable(
    private val sensorManager: SensorManager,
    private val listener: AmbientLightSensorListener,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        sensorManager.unregisterListener(listener)
        AmbientLight.clear(owner)
    }
}
