/*
 * Shows a modal alert through the Compose Dialog: a rounded, surface-coloured column with a title,
 * a description and a row of buttons supplied by the caller. Back presses and taps outside are
 * reported through onDismiss. The dialog keeps no visibility state, so the caller shows or hides
 * it by composing it or not. The button slots are RowScope lambdas, so buttons can use row
 * modifiers such as weight.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * The modifier is applied to the inner Column, not the dialog window. secondaryButton defaults to
 * an empty lambda, so a dialog needs only a primary action.
 */
@Composable
fun RCAlertDialog(
    modifier: Modifier = Modifier,
    title: String,
    description: String,
    onDismiss: () -> Unit,
    primaryButton: @Composable RowScope.() -> Unit,
    secondaryButton: @Composable RowScope.() -> Unit = {},
) {
    Dialog(
        onDismissRequest = onDismiss
    ) {
        // clip comes before background so the surface colour stays inside the rounded corners.
        // Padding follows background, so the padded area is also filled. Top padding is medium and
        // bottom padding is small.
        Column(
            modifier = modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(color = MaterialTheme.colorScheme.surface)
                .padding(horizontal = Spacing.medium)
                .padding(top = Spacing.medium, bottom = Spacing.small),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.headlineSmall
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Start,
                style = MaterialTheme.typography.bodyMedium
            )
            // Buttons are right-aligned, secondary before primary
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the secondary slot is empty, the primary button sits alone at the right
                // edge.
                secondaryButton()
                primaryButton()
            }
        }
    }
}

@Preview(fontScale = 1f)
@Composable
private fun RCAlertDialogPreview() {
    RemoteClockingTheme {
        // The preview leaves out secondaryButton, so it shows the default single-button layout.
        RCAlertDialog(
            title = "A long title can go over a very long line",
            description = "A short description goes here. If longer, over a very long line.",
            onDismiss = {},
            primaryButton = {
                Text(text = "Log Out")
            }
        )
    }
}
