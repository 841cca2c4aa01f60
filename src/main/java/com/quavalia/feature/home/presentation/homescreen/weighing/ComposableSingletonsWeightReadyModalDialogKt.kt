package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

// Preview content for [WeightReadyModalDialog]: a fixed weight, a no-op dismiss and empty content.

internal val dialogPreview: @Composable () -> Unit = {
    Surface(content = dialogWithDefaults)
}

/**
 * A fixed weight of 10.4 gives the preview a value to render; dismiss does nothing.
 */
internal val dialogWithDefaults: @Composable () -> Unit = {
    WeightReadyModalDialog(
        10.4,
        {},
        dialogContentEmpty,
    )
}

/**
 * Renders nothing in the dialog's content slot.
 */
internal val dialogContentEmpty: @Composable () -> Unit = {}
