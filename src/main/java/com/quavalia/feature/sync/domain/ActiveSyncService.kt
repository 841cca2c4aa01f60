package com.quavalia.feature.sync.domain

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.SharedFlow

/**
 * Interface for active synchronization service.
 */
interface ActiveSyncService {
    /**
     * Current synchronization status.
     */
    val status: SharedFlow<ActiveSyncStatus>
    
    /**
     * ZonedDateTime of last synchronization.
     */
    val lastSync: SharedFlow<ZonedDateTime?>
    
    /**
     * Whether the device is currently in offline-only mode.
     */
    val isOfflineOnly: SharedFlow<Boolean>
    
    /**
     * Initialize active sync service.
     */
    suspend fun initialize()
    
    /**
     * Trigger a manual synchronization.
     */
    fun triggerManualSync(): Boolean

    /**
     * Clean up the local database.
     */
    suspend fun performDatabaseCleanup()
}
