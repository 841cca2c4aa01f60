package com.quavalia.feature.sync.presentation

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.feature.sync.domain.SynchronizationItem
import java.time.ZonedDateTime

/**
 * Each card is held once as a val, so all callers share the same lambda instance.
 */
object ComposableSingletonsSyncStatusCardKt {

    /**
     * The timestamp is taken from the clock each time this runs, so every recomposition gets a new
     * one. cancelSync does nothing here.
     */
    internal val idleCard: @Composable () -> Unit = {
        val activeSyncState =
            ActiveSyncState(clockData = false, status = ActiveSyncStatus.Idle, lastProgressEvent = ZonedDateTime.now())
        SyncStatusCard(data = activeSyncState, cancelSync = {})
    }

    /**
     * Surface draws the card on the theme's surface colour.
     */
    internal val surfaceIdle: @Composable () -> Unit = {
        Surface(content = idleCard)
    }

    internal val synchronizingCard: @Composable () -> Unit = {
        val activeSyncState = ActiveSyncState(
            clockData = false,
            status = ActiveSyncStatus.Synchronizing(item = SynchronizationItem.LocalClockData(1)),
            lastProgressEvent = ZonedDateTime.now(),
        )
        SyncStatusCard(data = activeSyncState, cancelSync = {})
    }

    internal val surfaceSynchronizing: @Composable () -> Unit = {
        Surface(content = synchronizingCard)
    }

    internal val offlineCard: @Composable () -> Unit = {
        val activeSyncState = ActiveSyncState(
            clockData = false,
            status = ActiveSyncStatus.Offline,
            lastProgressEvent = ZonedDateTime.now(),
        )
        SyncStatusCard(data = activeSyncState, cancelSync = {})
    }

    internal val surfaceOffline: @Composable () -> Unit = {
        Surface(content = offlineCard)
    }
}
