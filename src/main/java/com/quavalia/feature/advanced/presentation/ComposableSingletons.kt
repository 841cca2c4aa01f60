/*
 * Holds one composable lambda that draws the Settings vector icon, labelled "advanced settings"
 * for accessibility.
 */
package com.quavalia.feature.advanced.presentation

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.quavalia.core.presentation.designsystem.Settings

internal object ComposableSingletons {
    /**
     * Created once with the object, so every caller reuses this lambda instance.
     */
    val lambda: @Composable () -> Unit = {
        Icon(
            imageVector = Settings,
            contentDescription = "advanced settings",
        )
    }
}
