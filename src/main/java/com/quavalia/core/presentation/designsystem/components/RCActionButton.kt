/*
 * Draws the app's pill-shaped action button, which can show a loading spinner and a trailing icon.
 * Caller colours are optional and fall back to the theme's primary and onPrimary pair. While
 * loading, clicks are dropped and a spinner is drawn over the hidden label. The preview at the end
 * renders that loading state inside the app theme.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

@Composable
fun RCActionButton(
    text: String,
    modifier: Modifier = Modifier,
    isLoading: Boolean = false,
    enabled: Boolean = true,
    icon: ImageVector? = null,
    backgroundColour: Color? = null,
    foregroundColor: Color? = null,
    onClick: () -> Unit
) {
    // These local values shadow the nullable parameters, so everything below works with non-null
    // colours.
    val backgroundColour =  backgroundColour ?: MaterialTheme.colorScheme.primary
    val foregroundColour = foregroundColor ?: MaterialTheme.colorScheme.onPrimary
    // Disabled colours reuse the same pair at 30% alpha, so a disabled button looks like a faded
    // version of the enabled one.
    Button(
        onClick = {
            if (!isLoading) {
                // Loading only suppresses the callback. The button stays enabled and keeps its
                // full colours unless the caller also passes enabled = false.
                onClick()
            }
        },
        modifier = modifier.height(IntrinsicSize.Min),
        enabled = enabled,
        shape = RoundedCornerShape(100f),
        colors = ButtonDefaults.buttonColors(
            containerColor = backgroundColour,
            contentColor = foregroundColour,
            disabledContainerColor = backgroundColour.copy(alpha = 0.3f),
            disabledContentColor = foregroundColour.copy(alpha = 0.3f),
        )
    ) {
        // The Box stacks the spinner and the label row at the same centre, so the spinner sits on
        // top of the label.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 0.dp,
                    vertical = Spacing.small
                ),
            contentAlignment = Alignment.Center
        ) {
            if (isLoading) {
                // The spinner is tinted with the theme's onPrimary even when a custom
                // foregroundColor is given.
                CircularProgressIndicator(
                    modifier = Modifier.size(Spacing.large),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeCap = StrokeCap.Round
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Alpha 0 hides the label but keeps its layout space, so the button does not
                // shrink or resize when the spinner appears.
                Text(
                    text = text,
                    modifier = Modifier.alpha(
                        if (isLoading) {
                            0f
                        } else {
                            1f
                        }
                    )
                )
            if (icon != null) {
                Icon(
                    imageVector = icon,
                    contentDescription = null
                )
            }
        }
    }
}
}

@Composable
@Preview
private fun RCActionButtonPreview() {
    // Renders with isLoading = true, so the preview shows only the spinner over an invisible
    // "Test" label.
    RemoteClockingTheme {
        RCActionButton(
            text = "Test",
            isLoading = true,
            onClick = {}
        )
    }
}
