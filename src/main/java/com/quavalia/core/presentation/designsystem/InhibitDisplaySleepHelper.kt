package com.quavalia.core.presentation.designsystem

import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * Composable helper that keeps the display awake while it is in composition:
 * 1. Screen brightness override
 * 2. Window flag (FLAG_KEEP_SCREEN_ON)
 */
@Composable
fun InhibitDisplaySleepHelper(window: Window) {
    val context = LocalContext.current

    // The Unit key applies these settings once per entry into composition, not again when a
    // different window is passed in.
    DisposableEffect(Unit) {
        // 1. Save and apply screen brightness
        val originalBrightness = window.attributes.screenBrightness
        val params = window.attributes
        params.screenBrightness = 1.0f
        // Assigning attributes back is what applies the change; editing params alone has no
        // effect.
        window.attributes = params

        // 2. Add FLAG_KEEP_SCREEN_ON
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The flag is cleared even if it was already set before this effect ran.
        onDispose {
            // Restore brightness
            val resetParams = window.attributes
            resetParams.screenBrightness = originalBrightness
            window.attributes = resetParams

            // Remove keep screen on flag
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
