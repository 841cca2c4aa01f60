/*
 * Shows a boolean setting as a clickable card holding a switch, with a light/dark preview. The
 * state stays with the caller, who gets the requested value through onUpdate and must pass it back
 * as value.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

@Composable
fun BooleanSettingCard(
    title: String,
    description: String,
    enabled: Boolean = true,
    value: Boolean,
    onUpdate: (Boolean) -> Unit
) {
    // Tapping the card sends the inverse of value, so with value true onUpdate receives false.
    SettingCard(
        title = title,
        description = description,
        enabled = enabled,
        onClick = { onUpdate(!value) }
    ) {
        Switch(
            checked = value,
            onCheckedChange = { onUpdate(!value) },
            enabled = enabled,
        )
    }
}

@PreviewLightDark
@Composable
private fun BooleanSettingCardPreview() {
    RemoteClockingTheme {
        BooleanSettingCard(
            title = "Minimise to tray",
            description = "Keep the app running in the system tray",
            value = true,
            onUpdate = {}
        )
    }
}
