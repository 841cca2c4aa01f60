/*
 * A design-system card for a menu-style action. The whole Card surface carries onClick, and an
 * inner padded Row lines the icon up beside a Column holding the title and description. Spacing
 * comes from the shared Spacing tokens, so stacked cards look alike.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.ExportFile
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * A card that is one tap target: the icon, then the title over a one-line description. The icon
 * is decorative, so only the two texts are announced.
 */
@Composable
fun ActionCard(
    title: String,
    description: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Passing onClick to Card itself makes the entire card the click target rather than any one
    // child.
    Card(
        onClick = onClick,
        modifier = modifier.fillMaxWidth(),
    ) {
        // The padding sits inside the card, so the tap area still reaches the edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The Row centres it vertically against the two-line text column.
            Icon(
                imageVector = icon,
                contentDescription = null,
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(Spacing.small),
                horizontalAlignment = Alignment.Start,
            ) {
                // labelLarge sets the title apart from the smaller bodySmall description.
                Text(
                    text = title,
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Wrapped in the theme so the typography and colours resolve as they do in the app.
 */
@Preview
@Composable
private fun ActionCardPreview() {
    RemoteClockingTheme {
        ActionCard(
            title = "Export",
            description = "Export the clock data to a file",
            icon = ExportFile,
            onClick = { },
        )
    }
}
