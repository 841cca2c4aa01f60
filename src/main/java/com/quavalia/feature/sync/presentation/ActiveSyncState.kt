package com.quavalia.feature.sync.presentation

import com.quavalia.feature.sync.domain.ActiveSyncStatus

import java.time.ZonedDateTime

/**
 * UI state of the sync status indicator and the manual sync dialog.
 */
data class ActiveSyncState(
    /** Controls whether the manual sync progress or completion dialog is visible. */
    val isSyncStatusDialogOpen: Boolean = false,
    /** Latest execution status published by the active sync service. */
    val syncStatus: ActiveSyncStatus = ActiveSyncStatus.Idle,
    /** Time of the last sync reported by the service, if any. */
    val lastSync: ZonedDateTime? = null,
    /** Whether the service reports offline-only mode. */
    val isOfflineOnly: Boolean = false,
)
