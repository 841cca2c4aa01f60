/*
 * Renders four clock modes as checkbox rows and lets the user toggle any combination of them. The
 * list keeps its own selection state, seeded from the caller's list. Each toggle rewrites that
 * state, then reports the whole new list through onSelectionChange. Each row gets a click handler,
 * and both the row and its checkbox call it.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.mappers.getTitle

/**
 * A component that displays a list of [com.quavalia.core.domain.clock.ClockMode] items with
 * multi-select capabilities.
 *
 * @param currentSelection The currently selected modes.
 * @param onSelectionChange Callback when selection changes.
 */
@Composable
fun MultiSelectClockModeList(
    currentSelection: List<ClockMode>,
    onSelectionChange: (List<ClockMode>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // remember has no key, so this state is seeded from currentSelection only on the first
    // composition, and later values passed in are not read.
    val newSelection = remember {
        mutableStateOf(currentSelection)
    }

    val allClockModes = remember {
        listOf(
            ClockMode.TimeAttendance,
            ClockMode.Piecework,
            ClockMode.Weighing,
            ClockMode.JobCosting,
        )
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        allClockModes.forEach { mode ->
            val selected = newSelection.value.contains(mode)
            // The handler reads newSelection at click time rather than capturing selected, so it
            // uses the current selection even though it is only re-created when onSelectionChange
            // or mode changes.
            val onClick = remember(onSelectionChange, mode) {
                {
                    if (newSelection.value.contains(mode)) {
                        newSelection.value = newSelection.value.minus(mode)
                    } else {
                        // plus appends, so the reported list follows click order. Starting from
                        // TimeAttendance and Piecework, tapping Weighing gives those two followed
                        // by Weighing, and tapping Piecework then leaves TimeAttendance and
                        // Weighing.
                        newSelection.value = newSelection.value.plus(mode)
                    }
                    onSelectionChange(newSelection.value)
                }
            }
            ClockModeTypeItem(
                mode = mode,
                selected = selected,
                onClick = onClick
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
    Row(
        modifier = Modifier
            .clickable { onClick() }
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The checkbox's new checked value is ignored because the toggle decides add or remove
        // from the shared selection, so row and checkbox clicks behave the same.
        val onCheckedChange = remember(onClick) {
            { _: Boolean -> onClick() }
        }
        Checkbox(
            checked = selected,
            onCheckedChange = onCheckedChange
        )
        Text(
            text = mode.getTitle(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * Previews the list in light and dark themes with two modes preselected and a callback that does
 * nothing.
 */
@PreviewLightDark
@Composable
private fun MultiSelectClockModeListPreview() {
    RemoteClockingTheme {
        MultiSelectClockModeList(
            currentSelection = listOf(
                ClockMode.TimeAttendance,
                ClockMode.Piecework,
            ),
            onSelectionChange = {}
        )
    }
}
