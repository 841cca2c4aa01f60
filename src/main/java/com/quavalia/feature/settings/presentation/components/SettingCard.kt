/*
 * Provides building blocks for the settings screen. SettingCard lays out a clickable row with the
 * text on the left and a control supplied by the caller on the right, and ValuePill is one such
 * control for a read-only value. The card owns the tap, and the slot's content is drawn inside it.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * One row of the settings screen: title and description on the left, the setting's control or
 * current value ([interactionElement]) on the right. Tapping the card calls [onClick]; a disabled
 * card ignores taps.
 */
@Composable
fun SettingCard(
    title: String,
    description: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    interactionElement: @Composable () -> Unit,
) {
    // Passing enabled to Card itself, rather than only greying the text, is what makes a disabled
    // card ignore onClick.
    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.elevatedCardColors(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        ) {
            // A weight of 1 gives the text column all the width left over after the control is
            // measured, so long descriptions wrap instead of pushing the control off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.titleSmall)
                Text(text = description, style = MaterialTheme.typography.bodySmall)
            }
            interactionElement()
        }
    }
}

/** The current value of a setting, shown in a rounded pill on its [SettingCard]. */
@Composable
fun ValuePill(text: String) {
    // Corners of 50 percent on each side turn the surface into a full pill, whatever the length of
    // the text.
    Surface(
        shape = RoundedCornerShape(50),
        color = MaterialTheme.colorScheme.secondaryContainer,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
