/*
 * Pushes each ambient light reading into a Compose float state and republishes it to AmbientLight
 * under the given owner; accuracy changes are ignored.
 */
package com.quavalia.core.presentation.designsystem.components

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener

import androidx.compose.runtime.MutableFloatState

import com.quavalia.core.domain.face.AmbientLight

internal class AmbientLightSensorListener(
    private val owner: Any,
    private val ambientLux: MutableFloatState,
) : SensorEventListener {

    override fun onSensorChanged(event: SensorEvent) {
        // An event with no values stores NaN instead of throwing.
        ambientLux.floatValue = event.values.firstOrNull() ?: Float.NaN
        AmbientLight.publish(owner, ambientLux.floatValue)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
}
