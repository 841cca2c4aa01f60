package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.clock.ClockMode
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
    // The clock direction button's look: primary colours mark the selected mode.
    ClockDirectionSelector(
        isClockIn = isSelected,
        text = mode.getTitle(),
        icon = mode.getIcon(),
        onClick = { onModeSelected(mode) },
        modifier = Modifier.width(280.dp),
    )
}
