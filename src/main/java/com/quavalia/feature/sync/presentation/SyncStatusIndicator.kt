/*
 * Displays a sync button whose icon and enabled state follow the current sync status, next to a
 * dialog that describes that status. SyncStatusIndicatorRoot gets the view model from Koin and
 * passes its state and action handler to the stateless SyncStatusIndicator, so the UI can also be
 * driven by any other state.
 */
package com.quavalia.feature.sync.presentation

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quavalia.core.presentation.designsystem.components.RotatingIcon
import com.quavalia.core.presentation.designsystem.Sync
import com.quavalia.core.presentation.designsystem.SyncProblem
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun SyncStatusIndicatorRoot(viewModel: ActiveSyncViewModel = koinViewModel()) {
    SyncStatusIndicator(
        state = viewModel.state,
        onAction = viewModel::onAction,
    )
}

@Composable
fun SyncStatusIndicator(
    state: ActiveSyncState,
    onAction: (ActiveSyncAction) -> Unit,
) {
    // The dialog's visibility comes from state, and dismissing it sends DismissSyncStatusDialog;
    // remember(onAction) keeps the same lambda while onAction is unchanged.
    SyncStatusDialog(
        visible = state.isSyncStatusDialogOpen,
        status = state.syncStatus,
        onDismiss = remember(onAction) { { onAction(ActiveSyncAction.DismissSyncStatusDialog) } },
    )

    // The button is disabled while a sync is running, so a manual sync cannot be started on top of
    // it.
    val canPerformManualSync = state.syncStatus !is ActiveSyncStatus.Synchronizing
    FilledTonalIconButton(
        onClick = remember(onAction) { { onAction(ActiveSyncAction.TriggerManualSync) } },
        enabled = canPerformManualSync,
    ) {
        // The icon spins during a sync, stays still when idle, and shows the problem icon when
        // offline or after either kind of error.
        when (state.syncStatus) {
            is ActiveSyncStatus.Synchronizing ->
                RotatingIcon(
                    rotate = true,
                    imageVector = Sync,
                    tint = ButtonDefaults.filledTonalButtonColors().contentColor,
                )

            ActiveSyncStatus.Idle ->
                Icon(
                    imageVector = Sync,
                    contentDescription = null,
                )

            ActiveSyncStatus.Offline,
            is ActiveSyncStatus.SynchronizationError,
            is ActiveSyncStatus.MDMError,
            ->
                Icon(
                    imageVector = SyncProblem,
                    contentDescription = null,
                )
        }
    }
}
