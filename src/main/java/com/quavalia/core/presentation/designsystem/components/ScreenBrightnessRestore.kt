/*
 * Writes the saved screenBrightness back onto the window on dispose; reassigning attributes is
 * what makes the window apply the change.
 */
package com.quavalia.core.presentation.designsystem.components

import android.view.Window

import androidx.compose.runtime.DisposableEffectResult

internal class ScreenBrightnessRestore(
    private val window: Window,
    private val previous: Float,
) : DisposableEffectResult {
    override fun dispose() {
        window.attributes = window.attributes.apply { screenBrightness = previous }
    }
}
