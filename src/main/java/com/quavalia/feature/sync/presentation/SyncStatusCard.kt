/*
 * Renders a tappable card that shows the device's sync status. Every tap on the card sends a
 * manual-sync action. SyncStatusCardRoot reads state from ActiveSyncViewModel and passes each
 * action on to it; for a manual sync it calls onManualSyncRequested first. SyncStatusCard chooses
 * one of three row layouts from the status, and the two error statuses reuse the idle and offline
 * layouts. The previews show the idle, synchronizing and offline cases inside the app theme.
 */
package com.quavalia.feature.sync.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.quavalia.core.domain.toRelativeDateTimeString
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.RotatingIcon
import com.quavalia.core.presentation.designsystem.RemoteClockingGreenDark
import com.quavalia.core.presentation.designsystem.Sync
import com.quavalia.core.presentation.designsystem.SyncProblem
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.feature.sync.domain.SynchronizationItem
import org.koin.compose.viewmodel.koinViewModel
import java.time.ZonedDateTime

@Composable
fun SyncStatusCardRoot(
    onManualSyncRequested: () -> Unit = {},
    viewModel: ActiveSyncViewModel = koinViewModel()
) {
    SyncStatusCard(
        state = viewModel.state,
        onAction = remember(viewModel, onManualSyncRequested) {
            {
                // The outside callback runs before the view model sees the action. Any other
                // action goes only to the view model.
                if (it is ActiveSyncAction.TriggerManualSync) {
                    onManualSyncRequested()
                }

                viewModel.onAction(it)
            }
        }
    )
}

@Composable
fun SyncStatusCard(
    state: ActiveSyncState,
    onAction: (ActiveSyncAction) -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        onClick = remember(onAction) {
            {
                onAction(ActiveSyncAction.TriggerManualSync)
            }
        },
        colors = CardDefaults.elevatedCardColors()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(Spacing.medium),
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The when covers every status and renders no text of its own for the errors.
            // SynchronizationError shows the "online" idle layout, and MDMError shows the offline
            // layout.
            when (state.syncStatus) {
                ActiveSyncStatus.Idle -> {
                    StatusIdle(state)
                }

                ActiveSyncStatus.Offline -> {
                    StatusOffline(state)
                }

                is ActiveSyncStatus.Synchronizing -> {
                    StatusSynchronizing(state)
                }

                is ActiveSyncStatus.SynchronizationError -> {
                    StatusIdle(state)
                }

                is ActiveSyncStatus.MDMError -> {
                    StatusOffline(state)
                }
            }
        }
    }
}

/**
 * Emits an icon and a text column straight into the caller's layout. In SyncStatusCard that layout
 * is the Row, which places them side by side with medium spacing.
 */
@Composable
fun StatusIdle(state: ActiveSyncState) {
    Icon(
        imageVector = Sync,
        contentDescription = null,
        tint = RemoteClockingGreenDark
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Device is online",
            style = MaterialTheme.typography.labelLarge
        )
        // A null lastSync shows "Never". Otherwise the time goes through toRelativeDateTimeString.
        Text(
            text = "Last sync: ${state.lastSync?.toRelativeDateTimeString() ?: "Never"}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun StatusSynchronizing(state: ActiveSyncState) {
    // toUiText takes this context to turn the item being synced into display text.
    val context = LocalContext.current
    RotatingIcon(
        rotate = true,
        imageVector = Sync,
        tint = RemoteClockingGreenDark
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Synchronizing",
            style = MaterialTheme.typography.labelLarge
        )
        // Precondition: the caller passes a state whose status is Synchronizing, as SyncStatusCard
        // does. With any other status this cast throws ClassCastException.
        Text(
            text = (state.syncStatus as ActiveSyncStatus.Synchronizing).item.toUiText(context),
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Serves both the Offline and MDMError statuses. The icon is tinted with the theme's error color
 * so it stands apart from the green sync icon.
 */
@Composable
fun StatusOffline(state: ActiveSyncState) {
    Icon(
        imageVector = SyncProblem,
        contentDescription = null,
        tint = MaterialTheme.colorScheme.error
    )
    Column(
        verticalArrangement = Arrangement.spacedBy(Spacing.small),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Device is offline",
            style = MaterialTheme.typography.labelLarge
        )
        Text(
            text = "Last sync: ${state.lastSync?.toRelativeDateTimeString() ?: "Never"}",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// ─── Previews ────────────────────────────────────────────────────────────────

@Composable
@PreviewLightDark
private fun SyncStatusCardPreviewIdle() {
    RemoteClockingTheme {
        SyncStatusCard(
            state = ActiveSyncState(
                lastSync = ZonedDateTime.now(),
                syncStatus = ActiveSyncStatus.Idle
            ),
            onAction = {}
        )
    }
}

@Composable
@PreviewLightDark
private fun SyncStatusCardPreviewSynchronizing() {
    RemoteClockingTheme {
        SyncStatusCard(
            state = ActiveSyncState(
                lastSync = null,
                syncStatus = ActiveSyncStatus.Synchronizing(
                    item = SynchronizationItem.DeviceConfiguration
                )
            ),
            onAction = {}
        )
    }
}

@Composable
@PreviewLightDark
private fun SyncStatusCardPreviewOffline() {
    RemoteClockingTheme {
        SyncStatusCard(
            state = ActiveSyncState(
                lastSync = ZonedDateTime.now().minusDays(2),
                syncStatus = ActiveSyncStatus.Offline
            ),
            onAction = {}
        )
    }
}
