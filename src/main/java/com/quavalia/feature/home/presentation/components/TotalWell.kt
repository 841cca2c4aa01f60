/*
 * Shows a centered card with a small label above a large formatted number, such as a running
 * total. The number goes through the UnitType-aware toString extension, so the displayed text
 * depends on which unit is passed. Card and text colors default to the theme's primary container
 * pair. The previews cover whole and fractional values for both Weight and Units.
 */
package com.quavalia.feature.home.presentation.components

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
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.UnitType
import com.quavalia.core.domain.toString
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

/**
 * The caller's modifier sizes only the outer Card, while the inner Column always fills its width
 * with medium padding. The color defaults read MaterialTheme, so they resolve against whatever
 * theme wraps the call site.
 */
@Composable
fun TotalWell(
    modifier : Modifier = Modifier,
    description: String,
    value: Double,
    valueUnit: UnitType = UnitType.Units,
    cardColor: Color = MaterialTheme.colorScheme.primaryContainer,
    textColor: Color = MaterialTheme.colorScheme.onPrimaryContainer
) {
    Card (
        modifier = modifier,
        colors = CardDefaults.elevatedCardColors().copy(
            containerColor = cardColor,
            contentColor = textColor
        )
    ) {
        Column (
            modifier = Modifier
                .padding(Spacing.medium)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.medium),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = description,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                text = value.toString(valueUnit),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.displayMedium,
            )
        }
    }
}

@Preview
@Composable
private fun TotalWellWeightPreview() {
    // Wrapping in the app theme makes the MaterialTheme-based color and typography defaults match
    // the running app.
    RemoteClockingTheme {
        TotalWell(
            description = "Beschrijving",
            value = 987.0,
            valueUnit = UnitType.Weight
        )
    }
}

@Preview
@Composable
private fun TotalWellWeightWithDecimalsPreview() {
    RemoteClockingTheme {
        // The value 987.1234 paired with the 987.0 preview above shows how fractional Weight
        // values format next to whole ones.
        TotalWell(
            description = "Beschrijving",
            value = 987.1234,
            valueUnit = UnitType.Weight
        )
    }
}

@Preview
@Composable
private fun TotalWellUnitsPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Beschrijving",
            value = 987.0,
            valueUnit = UnitType.Units
        )
    }
}

@Preview
@Composable
private fun TotalWellUnitsWithDecimalsPreview() {
    RemoteClockingTheme {
        TotalWell(
            description = "Beschrijving",
            value = 987.1234,
            valueUnit = UnitType.Units
        )
    }
}
