/*
 * Shows a modal dialog that reports a finished weight reading, built from a circular scale icon, a
 * "Weight Ready" title, the formatted weight on a highlighted strip and a caller-supplied
 * composable slot underneath. The caller keeps the dialog's visibility state: the dialog stays on
 * screen while it is composed, and back press only calls onDismiss. The private preview fills the
 * slot with a "Change Employee" button to show how the slot is meant to be used.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.quavalia.core.domain.formatAsWeight
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Employee
import com.quavalia.core.presentation.designsystem.Weighing

/**
 * Renders the weight with formatAsWeight and places employeeAuthenticationMethod as the last
 * child, so the caller decides what action or authentication UI follows the reading.
 */
@Composable
fun WeightReadyModalDialog(
    weight: Double,
    onDismiss: () -> Unit,
    employeeAuthenticationMethod: @Composable () -> Unit,
) {
    // With dismissOnClickOutside false, a tap outside the panel never calls onDismiss. Only back
    // press reports a dismissal.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        // Clip and background come before width and padding, so the surface colour fills the whole
        // rounded 320dp panel. The padding then narrows the content area to 320dp minus twice
        // Spacing.medium.
        Column(
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.small))
                .background(MaterialTheme.colorScheme.surface)
                .width(320.dp)
                .padding(horizontal = Spacing.medium)
                .padding(vertical = Spacing.large),
            verticalArrangement = Arrangement.spacedBy(Spacing.large),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The Box wraps the icon, so the circle takes the icon's 112dp size, and TopStart
            // alignment has no visible effect here.
            Box(
                modifier = Modifier.clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.TopStart,
            ) {
                // Padding inside the 112dp size shrinks the glyph rather than the circle. The null
                // description makes accessibility services skip the icon.
                Icon(
                    imageVector = Weighing,
                    contentDescription = null,
                    modifier = Modifier
                        .size(112.dp)
                        .padding(Spacing.medium),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            Text(
                text = "Weight Ready",
                style = MaterialTheme.typography.titleLarge
            )
            // fillMaxWidth comes after padding, yet the strip still spans the full column width
            // because the padding is added around the filled content.
            Text(
                modifier = Modifier
                    .clip(RoundedCornerShape(Spacing.small))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(Spacing.medium)
                    .fillMaxWidth(),
                text = weight.formatAsWeight(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onPrimary,
            )
            // The slot's content gets the column's centring and the Spacing.large gap below the
            // weight strip.
            employeeAuthenticationMethod()
        }
    }
}

@Preview
@Composable
private fun WeightReadyModalDialogPreview() {
    RemoteClockingTheme {
        // The sample weight of 1.0 shows whatever text formatAsWeight produces for that value.
        WeightReadyModalDialog(
            weight = 1.0,
            onDismiss = {},
            employeeAuthenticationMethod = {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(Spacing.small),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary),
                    contentPadding = PaddingValues(vertical = Spacing.small),
                    onClick = {},
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            modifier = Modifier.size(48.dp),
                            imageVector = Employee,
                            contentDescription = null,
                        )
                        Spacer(modifier = Modifier.width(Spacing.small))
                        Text(
                            text = "Change Employee",
                            style = MaterialTheme.typography.titleSmall
                        )
                    }
                }
            },
        )
    }
}
