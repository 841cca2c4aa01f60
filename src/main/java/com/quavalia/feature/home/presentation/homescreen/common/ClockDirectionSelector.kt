/*
 * Renders a wide tonal button with an icon and text for choosing a clock direction. The flag only
 * picks the colours, and the click is always passed straight to onClick.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * One clock direction button. isClockIn marks the button of the current direction, which is drawn
 * in the primary colours; the others stay tonal. Every button stays clickable, so any direction
 * can be chosen.
 */
@Composable
fun ClockDirectionSelector(
    isClockIn: Boolean,
    text: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.width(240.dp),
) {
    // The 240 dp width is only a default modifier. A caller that passes its own modifier replaces
    // it and has to set a width again.
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        colors = if (isClockIn) {
            // Only the enabled container and content colours are swapped for the primary pair. The
            // disabled colours keep the tonal defaults.
            ButtonDefaults.filledTonalButtonColors().copy(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            )
        } else {
            ButtonDefaults.filledTonalButtonColors()
        },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        ) {
            Icon(imageVector = icon, contentDescription = null)
            Text(text = text, style = MaterialTheme.typography.titleMedium)
        }
    }
}
