/*
 * Draws a home-screen bar with three parts: an optional sync slot, a wide button that shows the
 * current clock mode, and a menu slot supplied by the caller. It also shows the mode selection
 * dialog when asked to. The dialog's open state lives with the caller, and the caller flips it
 * through onModeSelectDialogToggle. A chosen mode is passed back through onModeSelected. Two
 * previews render the bar for an online device and for an offline-only device.
 */
package com.quavalia.feature.home.presentation.homescreen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ShapeDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Sync
import com.quavalia.core.presentation.designsystem.mappers.getIcon
import com.quavalia.core.presentation.designsystem.mappers.getTitle
import com.quavalia.feature.home.presentation.homescreen.common.ModeSelectDialog

/**
 * Stateless bar that reads everything from its parameters. syncIndicator and advancedMenuButton
 * are slots, so the caller decides their look and behaviour, while this function decides only
 * where they go and whether the sync slot appears.
 */
@Composable
fun NavigationBar(
    availableClockModes: List<ClockMode>,
    currentMode: ClockMode,
    modeSelectDialogOpen: Boolean,
    onModeSelectDialogToggle: () -> Unit,
    onModeSelected: (ClockMode) -> Unit,
    isOfflineOnlyDevice: Boolean,
    syncIndicator: @Composable () -> Unit,
    advancedMenuButton: @Composable () -> Unit,
) {

    // The dialog is emitted before the Row at the same level, not inside it. It is shown only
    // while the caller keeps modeSelectDialogOpen true, and dismissing it calls the same toggle
    // the mode button uses, so the caller's flag must flip on each call for the dialog to close.
    if (modeSelectDialogOpen) {
        ModeSelectDialog(
            availableClockModes = availableClockModes,
            currentMode = currentMode,
            onDismiss = onModeSelectDialogToggle,
            onModeSelected = onModeSelected
        )
    }

    // The children are laid out left to right with Spacing.small gaps: the sync slot if shown,
    // then the mode button, then the menu slot.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = Spacing.small,
                vertical = Spacing.medium,
            ),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
    ) {
        // Show sync indicator for online devices
        if (!isOfflineOnlyDevice) {
            // Offline-only devices skip this slot entirely, so no gap is reserved for it and the
            // mode button moves to the start of the row.
            syncIndicator()
        }
        // The weight of 1f makes this button take whatever width the two slots leave, so it grows
        // when the sync indicator is hidden. Clicking it asks the caller to open the dialog.
        FilledTonalButton(
            onClick = onModeSelectDialogToggle,
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.filledTonalButtonColors().copy(
                containerColor = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer
            )
        ) {
            // The icon and the title are centred vertically against each other inside the button.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.small),
            ) {
                // The icon and the title both come from currentMode. The description is null, so
                // accessibility services read only the title next to it.
                Icon(
                    imageVector = currentMode.getIcon(),
                    contentDescription = null,
                )
                // The title is kept to one unwrapped line and cut with an ellipsis, so a long mode
                // name shrinks into the weighted button instead of making the bar taller.
                Text(
                    text = currentMode.getTitle(),
                    modifier = Modifier,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        }
        // The menu slot always renders last, at the end of the row, whatever the device type.
        advancedMenuButton()
    }
}

/**
 * This preview is for an online device: isOfflineOnlyDevice is false, so the Sync icon button
 * appears before the mode button. It lists four modes with TimeAttendance as current, and the
 * dialog stays closed.
 */
@Preview
@Composable
private fun NavigationBarOnlineDevicePreview() {
    RemoteClockingTheme {
        Box(modifier = Modifier.fillMaxWidth()) {

            Column() {

                // The trailing lambda after the syncIndicator argument fills advancedMenuButton,
                // which here is an icon button with a MoreVert icon and an empty click handler.
                NavigationBar(
                    availableClockModes = listOf(
                        ClockMode.TimeAttendance,
                        ClockMode.Piecework,
                        ClockMode.Weighing,
                        ClockMode.JobCosting
                    ),
                    currentMode = ClockMode.TimeAttendance,
                    modeSelectDialogOpen = false,
                    onModeSelectDialogToggle = {},
                    onModeSelected = {},
                    isOfflineOnlyDevice = false,
                    syncIndicator = {
                        FilledTonalIconButton(
                            onClick = {},
                            shape = ShapeDefaults.Medium,
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                        ) {
                            Icon(
                                imageVector = Sync,
                                contentDescription = null
                            )
                        }
                    }) {
                    FilledTonalIconButton(
                        onClick = {},
                        shape = ShapeDefaults.Medium,
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    ) {

                        Icon(
                            imageVector = Icons.Rounded.MoreVert,
                            contentDescription = null
                        )

                    }
                }
            }

        }
    }
}

/**
 * Same inputs as the online preview except isOfflineOnlyDevice is true. The Sync slot below is
 * still passed in but never drawn, so the mode button stretches from the row's start to the menu
 * button.
 */
@Preview
@Composable
private fun NavigationBarOfflineDevicePreview() {
    RemoteClockingTheme {
        Box(modifier = Modifier.fillMaxWidth()) {

            Column() {

                // All callbacks are empty lambdas, so clicking in the preview changes nothing. The
                // dialog can only be seen by passing modeSelectDialogOpen as true.
                NavigationBar(
                    availableClockModes = listOf(
                        ClockMode.TimeAttendance,
                        ClockMode.Piecework,
                        ClockMode.Weighing,
                        ClockMode.JobCosting
                    ),
                    currentMode = ClockMode.TimeAttendance,
                    modeSelectDialogOpen = false,
                    onModeSelectDialogToggle = {},
                    onModeSelected = {},
                    isOfflineOnlyDevice = true,
                    syncIndicator = {
                        FilledTonalIconButton(
                            onClick = {},
                            shape = ShapeDefaults.Medium,
                            colors = IconButtonDefaults.filledTonalIconButtonColors(
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                            )
                        ) {
                            Icon(
                                imageVector = Sync,
                                contentDescription = null
                            )
                        }
                    }) {
                    FilledTonalIconButton(
                        onClick = {},
                        shape = ShapeDefaults.Medium,
                        colors = IconButtonDefaults.filledTonalIconButtonColors(
                            containerColor = MaterialTheme.colorScheme.secondaryContainer,
                            contentColor = MaterialTheme.colorScheme.onSecondaryContainer
                        )
                    ) {

                        Icon(
                            imageVector = Icons.Rounded.MoreVert,
                            contentDescription = null
                        )

                    }
                }
            }

        }
    }
}
