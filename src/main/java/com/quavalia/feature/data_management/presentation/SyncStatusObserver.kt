/*
 * Watches the sync status stream and, when a manually started sync ends in Idle, opens the
 * sync-incomplete dialog if clock records are still unsynchronized. A local flag remembers whether
 * the previous status was Synchronizing, so only a transition out of it counts. Ending in an error
 * just clears the manual-sync marker. The caller stays suspended for as long as status keeps being
 * collected.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.feature.sync.domain.ActiveSyncService
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn

internal suspend fun DataManagementScreenViewModel.observeSyncStatus(
    activeSyncService: ActiveSyncService,
    clockRepository: ClockRepository,
) {
    var wasSynchronizing = false
    activeSyncService.status.collect { status ->
        val justFinishedSuccess = wasSynchronizing && status is ActiveSyncStatus.Idle
        val justErrored = wasSynchronizing && status is ActiveSyncStatus.SynchronizationError
        // Updated only after both checks above have read the previous status.
        wasSynchronizing = status is ActiveSyncStatus.Synchronizing
        if (justFinishedSuccess && awaitingManualSyncCompletion) {
            awaitingManualSyncCompletion = false
            // Skips non-Loaded emissions and takes the first loaded count, e.g. Loading then
            // Loaded(3) yields 3.
            val unsynced = clockRepository.getUnsynchronizedCountAsFlow()
                .flowOn(Dispatchers.IO)
                .filterIsInstance<Loadable.Loaded<Int>>()
                .first()
                .value
            // Clock records are still unsynchronized after the manual sync finished.
            if (unsynced > 0) {
                state = state.copy(isSyncIncompleteDialogOpen = true)
            }
        } else if (justErrored) {
            awaitingManualSyncCompletion = false
        }
    }
}
