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
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.mappers.getIcon
import com.quavalia.core.presentation.designsystem.mappers.getTitle

/**
 * One button of the mode select dialog, showing the mode's icon and title. The selected mode is
 * drawn in the primary colours. A tap reports the mode through onModeSelected.
 */
@Composable
fun ModeSelectButton(
    mode: ClockMode,
    isSelected: Boolean,
    onModeSelected: (ClockMode) -> Unit,
) {
    FilledTonalButton(
        onClick = { onModeSelected(mode) },
        modifier = Modifier.width(280.dp),
        colors = if (isSelected) {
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
            Icon(imageVector = mode.getIcon(), contentDescription = null)
            Text(text = mode.getTitle(), style = MaterialTheme.typography.titleMedium)
        }
    }
}
