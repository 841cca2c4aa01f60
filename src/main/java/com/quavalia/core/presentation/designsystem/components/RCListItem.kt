/*
 * Lays out a tappable list row with an optional leading slot, a column stacking headline over
 * supporting content, and an optional trailing slot. One density value sets the outer padding and
 * the gaps in both directions. Default slots are empty lambdas that emit no children, so they add
 * no extra gap.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * Remote Clocking app list item composable.
 *
 * @param headlineContent Headline content.
 * @param supportContent Support content.
 * @param leadingContent Leading content.
 * @param trailingContent Trailing content.
 * @param density The spacing density.
 * @param onClick Callback.
 */
@Composable
fun RCListItem(
    headlineContent: @Composable () -> Unit,
    supportContent: @Composable () -> Unit = { },
    leadingContent: @Composable () -> Unit = {},
    trailingContent: @Composable () -> Unit = {},
    density: Dp = Spacing.extraSmall,
    onClick: () -> Unit = {}
) {
    // Clickable comes before padding, so the whole padded area, not just the content, takes taps
    // and shows the press feedback.
    Row(
        modifier = Modifier
            .clickable(onClick = onClick)
            .padding(density),
        horizontalArrangement = Arrangement.spacedBy(density),
        verticalAlignment = Alignment.CenterVertically
    ) {
        leadingContent()
        // The weight of 1f gives this column all the width left after the leading and trailing
        // slots are measured, which pushes the trailing slot to the end edge.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.spacedBy(density),
            horizontalAlignment = Alignment.Start
        ) {
            // The headline stacks above the supporting content with a density gap between them,
            // and both are aligned to the start.
            headlineContent()
            supportContent()
        }
        // The trailing slot is centred vertically like the leading slot, because the row uses
        // CenterVertically.
        trailingContent()
    }
}

@Preview
@Composable
private fun RCListItemPreview() {
    RemoteClockingTheme {
        // The preview leaves the row's onClick as the no-op default, while the trailing Button has
        // its own separate click target.
        RCListItem(
            headlineContent = {
                Text(
                    text = "Headline content"
                )
            },
            supportContent = {
                Text(
                    text = "Support content"
                )
            },
            leadingContent = {
                Icon(
                    imageVector = Icons.Outlined.Check,
                    contentDescription = null
                )
            },
            trailingContent = {
                Button(
                    onClick = {}
                ) {
                    Text(
                        text = "Button"
                    )
                }
            }
        )
    }
}
