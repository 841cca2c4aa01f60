/*
 * Shows one weight reading as large, centered text inside a card. The caller passes the raw
 * Double, and the toString(UnitType.Weight) extension from the core domain turns it into the
 * displayed text, so units and decimals are decided there. The preview renders a sample value
 * inside the app theme.
 */
package com.quavalia.feature.home.presentation.homescreen.weighing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.UnitType
import com.quavalia.core.domain.toString
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

@Composable
fun CurrentWeightIndicator(
    modifier: Modifier = Modifier,
    value: Double,
    textColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    // Starts from the elevated card colors and replaces only the content color, so the Text
    // inherits textColor while the container keeps its default.
    Card(
        modifier = modifier,
        colors = CardDefaults
            .elevatedCardColors()
            .copy(contentColor = textColor)
    ) {
        // Padding comes before fillMaxWidth, so the column spans the card's width minus the medium
        // inset on each side, and the text is centered within it.
        Column(
            modifier = Modifier
                .padding(Spacing.medium)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = value.toString(UnitType.Weight),
                style = MaterialTheme.typography.displayLarge
            )
        }
    }
}

@Preview
@Composable
private fun CurrentWeighIndicatorPreview() {
    RemoteClockingTheme {
        Column {
            CurrentWeightIndicator(
                value = 13.58
            )
        }
    }
}
