/*
 * Renders design-time previews of HomeScreen: one for each of four clock modes, plus one that
 * lists several active modes. Each preview builds a fixed HomeScreenState with
 * acceptingClockInEvents set to true, inside RemoteClockingTheme and a Surface. An empty onEvent
 * lambda drops every event. Each preview fills the sync and settings slots with its own pair of
 * icon-button lambdas, so changing one pair affects only that preview.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewLightDark

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Settings
import com.quavalia.core.presentation.designsystem.Sync

/**
 * Slot content is tonal icon buttons with empty click handlers and null content descriptions, so
 * the layout can be seen without wiring any action.
 */
private val syncButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Sync, null) } }
private val settingsButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Settings, null) } }

@Preview
@PreviewLightDark
@Composable
private fun TimeAttendanceContentPreview() {
    // The theme supplies the colour scheme and the Surface gives a background with a matching
    // content colour for the text and icons inside HomeScreen.
    RemoteClockingTheme {
        Surface {
            // Only selectedClockMode differs between the four single-mode previews, and every
            // HomeScreenState field not named here takes its declared default.
            HomeScreen(
                state = HomeScreenState(selectedClockMode = ClockMode.TimeAttendance, acceptingClockInEvents = true),
                onEvent = {},
                syncStatusContent = syncButton,
                settingsContent = settingsButton,
            )
        }
    }
}

/**
 * This pair has the same content as syncButton and settingsButton but is separate, so editing it
 * changes only PieceworkContentPreview.
 */
private val pieceworkSyncButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Sync, null) } }
private val pieceworkSettingsButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Settings, null) } }

@Preview
@PreviewLightDark
@Composable
private fun PieceworkContentPreview() {
    RemoteClockingTheme {
        Surface {
            HomeScreen(
                state = HomeScreenState(selectedClockMode = ClockMode.Piecework, acceptingClockInEvents = true),
                onEvent = {},
                syncStatusContent = pieceworkSyncButton,
                settingsContent = pieceworkSettingsButton,
            )
        }
    }
}

/**
 * This pair is separate from the others, so editing it changes only WeighingContentPreview.
 */
private val weighingSyncButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Sync, null) } }
private val weighingSettingsButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Settings, null) } }

@Preview
@PreviewLightDark
@Composable
private fun WeighingContentPreview() {
    RemoteClockingTheme {
        Surface {
            HomeScreen(
                state = HomeScreenState(selectedClockMode = ClockMode.Weighing, acceptingClockInEvents = true),
                onEvent = {},
                syncStatusContent = weighingSyncButton,
                settingsContent = weighingSettingsButton,
            )
        }
    }
}

/**
 * This pair is separate from the others, so editing it changes only JobCostingContentPreview.
 */
private val jobCostingSyncButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Sync, null) } }
private val jobCostingSettingsButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Settings, null) } }

@Preview
@PreviewLightDark
@Composable
private fun JobCostingContentPreview() {
    RemoteClockingTheme {
        Surface {
            HomeScreen(
                state = HomeScreenState(selectedClockMode = ClockMode.JobCosting, acceptingClockInEvents = true),
                onEvent = {},
                syncStatusContent = jobCostingSyncButton,
                settingsContent = jobCostingSettingsButton,
            )
        }
    }
}

private val listSyncButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Sync, null) } }
private val listSettingsButton: @Composable () -> Unit = { FilledTonalIconButton(onClick = {}) { Icon(Settings, null) } }

@Preview
@PreviewLightDark
@Composable
private fun ListScreenContentPreview() {
    RemoteClockingTheme {
        Surface {
            // This is the only preview that sets activeClockModes, listing all four modes while
            // TimeAttendance stays selected.
            HomeScreen(
                state = HomeScreenState(
                    selectedClockMode = ClockMode.TimeAttendance,
                    activeClockModes = listOf(
                        ClockMode.TimeAttendance,
                        ClockMode.Piecework,
                        ClockMode.Weighing,
                        ClockMode.JobCosting,
                    ),
                    acceptingClockInEvents = true,
                ),
                onEvent = {},
                syncStatusContent = listSyncButton,
                settingsContent = listSettingsButton,
            )
        }
    }
}
