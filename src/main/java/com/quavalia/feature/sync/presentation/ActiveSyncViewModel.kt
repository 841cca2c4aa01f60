/*
 * Copies the sync service's status, last-sync time and offline flag into one Compose-observed
 * state, and drives the manual sync dialog. Three coroutines each collect one flow and update only
 * their own field. Status updates can also schedule the dialog to close. Actions either open the
 * dialog and start a sync, or dismiss it.
 */
package com.quavalia.feature.sync.presentation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.ActiveSyncStatus

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * ViewModel for the sync status indicator and manual sync dialog.
 */
class ActiveSyncViewModel(
    private val activeSyncService: ActiveSyncService,
) : ViewModel() {
    private var _state by mutableStateOf(ActiveSyncState())
    val state: ActiveSyncState get() = _state

    init {
        viewModelScope.launch {
            activeSyncService.status.collect {
                _state = _state.copy(syncStatus = it)
                // Every status change checks whether an open dialog should close.
                closeManualSyncDialog(it)
            }
        }
        viewModelScope.launch {
            activeSyncService.lastSync.collect {
                _state = _state.copy(lastSync = it)
            }
        }
        viewModelScope.launch {
            activeSyncService.isOfflineOnly.collect {
                _state = _state.copy(isOfflineOnly = it)
            }
        }
    }

    fun onAction(action: ActiveSyncAction) {
        when (action) {
            ActiveSyncAction.TriggerManualSync -> triggerManualSync()
            ActiveSyncAction.DismissSyncStatusDialog -> closeSyncStatusDialog()
        }
    }

    private fun closeSyncStatusDialog() {
        _state = _state.copy(isSyncStatusDialogOpen = false)
    }

    /**
     * Keeps a short confirmation visible after synchronization has finished before closing the dialog.
     */
    private fun closeManualSyncDialog(status: ActiveSyncStatus) {
        // Runs only while the dialog is open and the status is anything but Synchronizing; each
        // such call launches its own delayed close.
        if (status !is ActiveSyncStatus.Synchronizing && _state.isSyncStatusDialogOpen) {
            viewModelScope.launch {
                delay(2000)

                _state =
                    _state.copy(
                        isSyncStatusDialogOpen = false,
                    )
            }
        }
    }

    private fun triggerManualSync() {
        viewModelScope.launch {
            // The dialog opens before the request so it is visible while the sync runs.
            _state =
                _state.copy(
                    isSyncStatusDialogOpen = true,
                )

            // The sync was not started, so close the dialog again
            if (!activeSyncService.triggerManualSync()) {
                // If the stored status is still Synchronizing, nothing closes here; a later
                // non-Synchronizing status update closes the dialog instead.
                closeManualSyncDialog(_state.syncStatus)
            }
        }
    }
}
