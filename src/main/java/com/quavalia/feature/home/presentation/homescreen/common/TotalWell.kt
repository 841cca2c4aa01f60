/*
 * Displays one labelled total inside a colored card, with the label in small text above the value
 * in large display text, both centered. The number's text comes from the imported unit-aware
 * `toString(UnitType)` extension. The private previews render the card with the app theme for
 * `Weight` and `Units`, each at a whole and a fractional value.
 */
package com.quavalia.feature.home.presentation.homescreen.common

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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.PreviewDynamicColors
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import com.quavalia.core.domain.UnitType
import com.quavalia.core.domain.toString
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme

/**
 * The caller's modifier is applied only to the card, while the inner layout always stretches to
 * the card's width. The color defaults are read from the current Material color scheme when the
 * function is composed.
 */
@Composable
fun TotalWell(
    modifier: Modifier = Modifier,
    description: String,
    value: Double,
    valueUnit: UnitType = UnitType.Units,
    cardColor: Color = MaterialTheme.colorScheme.primaryContainer,
    textColor: Color = MaterialTheme.colorScheme.onPrimaryContainer,
) {
    // Elevated card colors are the base, with container and content colors replaced. Both texts
    // set no color of their own, so they take `textColor` as the content color.
    Card(
        modifier = modifier,
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = cardColor,
            contentColor = textColor,
        ),
    ) {
        // The padding is applied before `fillMaxWidth`, so the texts are centered within the
        // card's width less `Spacing.medium` on each side. `spacedBy` places that same gap between
        // the label and the value.
        Column(
            modifier = Modifier
                .padding(Spacing.medium)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = description,
                style = MaterialTheme.typography.labelLarge,
                textAlign = TextAlign.Center,
            )
            // The value is formatted by the unit-aware extension rather than by `Double`'s own
            // `toString`.
            Text(
                text = value.toString(valueUnit),
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Each preview is rendered with dynamic colors at several screen sizes. The four previews pair
 * 10.0 and 10.5 with each unit type to show whole and fractional values.
 */
@PreviewDynamicColors
@PreviewScreenSizes
@Composable
private fun TotalWellWeightPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Hout",
            value = 10.0,
            valueUnit = UnitType.Weight,
        )
    }
}

@PreviewDynamicColors
@PreviewScreenSizes
@Composable
private fun TotalWellWeightWithDecimalsPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Hout",
            value = 10.5,
            valueUnit = UnitType.Weight,
        )
    }
}

@PreviewDynamicColors
@PreviewScreenSizes
@Composable
private fun TotalWellUnitsPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Hout",
            value = 10.0,
            valueUnit = UnitType.Units,
        )
    }
}

@PreviewDynamicColors
@PreviewScreenSizes
@Composable
private fun TotalWellUnitsWithDecimalsPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Hout",
            value = 10.5,
            valueUnit = UnitType.Units,
        )
    }
}
