/*
 * Draws a vertical list of radio rows, one per clock mode, and checks the row whose mode equals
 * the given selection. The list keeps no state of its own. A tap only reports that row's mode
 * through the callback, so the caller must store it and pass it back as the new selection before
 * the check moves.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewFontScale
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.mappers.getTitle

/**
 * An empty mode list yields an empty column, and a selection that is not in the list leaves every
 * row unchecked.
 */
@Composable
fun SingleSelectClockModeList(
    availableModes: List<ClockMode>,
    currentSelection: ClockMode,
    onSelectionChange: (ClockMode) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // map is used only to emit one row per mode in list order, and its result is discarded. If
        // a mode appears twice, both rows show as checked, since each row compares by equality.
        availableModes.map { mode ->
            ClockModeTypeItem(
                mode = mode,
                selected = currentSelection == mode,
                onClick = { onSelectionChange(mode) }
            )
        }
    }
}

@Composable
private fun ClockModeTypeItem(
    mode: ClockMode,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The full-width row's clickable and the radio's own onClick call the same handler, so tapping
    // the title or the blank space beside it also selects the mode.
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(
            selected = selected,
            onClick = onClick
        )
        Text(
            text = mode.getTitle(),
            style = MaterialTheme.typography.labelMedium
        )
    }
}

@Composable
@PreviewLightDark
@PreviewFontScale
private fun MultiSelectClockModeListPreview() {
    // Shows every ClockMode with TimeAttendance checked. Taps do nothing here.
    RemoteClockingTheme {
        SingleSelectClockModeList(
            availableModes = listOf(
                ClockMode.TimeAttendance,
                ClockMode.JobCosting,
                ClockMode.Piecework,
                ClockMode.Weighing,
            ),
            onSelectionChange = { },
            currentSelection = ClockMode.TimeAttendance
        )
    }
}
