/*
 * Wraps content in MaterialTheme with the app's color scheme and typography, leaving shapes at
 * Material defaults.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun RemoteClockingTheme(
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = RemoteClockingColorScheme,
        typography = RemoteClockingTypography,
        content = content
    )
}
