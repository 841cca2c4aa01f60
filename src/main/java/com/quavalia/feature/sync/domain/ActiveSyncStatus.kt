package com.quavalia.feature.sync.domain

import com.quavalia.core.domain.util.DataError

/**
 * Sync status values.
 */
sealed interface ActiveSyncStatus {
    data object Idle : ActiveSyncStatus
    data class Synchronizing(val item: SynchronizationItem) : ActiveSyncStatus
    /**
     * Keeps the failing item alongside the error, so consumers can tell which step failed.
     */
    data class SynchronizationError(
        val item: SynchronizationItem,
        val error: DataError
    ) : ActiveSyncStatus
    data object Offline : ActiveSyncStatus
    /**
     * The device is locked out or deactivated; [message] says why. Online sync stays refused until
     * the device is unlocked.
     */
    data class MDMError(val message: String) : ActiveSyncStatus
}
