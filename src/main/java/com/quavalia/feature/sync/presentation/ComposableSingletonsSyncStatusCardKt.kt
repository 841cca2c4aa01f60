/*
 * Holds six composable lambdas as singleton values: three build an ActiveSyncState with the status
 * dialog closed and a fixed status (idle, synchronizing, offline) and render SyncStatusCard, and
 * three wrap one of those in a Material3 Surface as its content.
 */
package com.quavalia.feature.sync.presentation

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.feature.sync.domain.ActiveSyncStatus
import com.quavalia.feature.sync.domain.SynchronizationItem
import java.time.ZonedDateTime

object ComposableSingletonsSyncStatusCardKt {

    /**
     * The timestamp is taken from the clock each time this runs, so every recomposition gets a new
     * one. onAction does nothing here.
     */
    internal val idleCard: @Composable () -> Unit = {
        val activeSyncState =
            ActiveSyncState(isSyncStatusDialogOpen = false, syncStatus = ActiveSyncStatus.Idle, lastSync = ZonedDateTime.now())
        SyncStatusCard(state = activeSyncState, onAction = {})
    }

    /**
     * Declared after idleCard because object properties initialize in source order, so reading
     * idleCard before its initializer ran would pass null as the Surface content.
     */
    internal val surfaceIdle: @Composable () -> Unit = {
        Surface(content = idleCard)
    }

    /**
     * Same shape as idleCard, but the status carries a LocalClockData item built with the value 1.
     */
    internal val synchronizingCard: @Composable () -> Unit = {
        val activeSyncState = ActiveSyncState(
            isSyncStatusDialogOpen = false,
            syncStatus = ActiveSyncStatus.Synchronizing(item = SynchronizationItem.LocalClockData(1)),
            lastSync = ZonedDateTime.now(),
        )
        SyncStatusCard(state = activeSyncState, onAction = {})
    }

    internal val surfaceSynchronizing: @Composable () -> Unit = {
        Surface(content = synchronizingCard)
    }

    internal val offlineCard: @Composable () -> Unit = {
        val activeSyncState = ActiveSyncState(
            isSyncStatusDialogOpen = false,
            syncStatus = ActiveSyncStatus.Offline,
            lastSync = ZonedDateTime.now(),
        )
        SyncStatusCard(state = activeSyncState, onAction = {})
    }

    /**
     * Surface supplies the theme's background and content color behind the offline card.
     */
    internal val surfaceOffline: @Composable () -> Unit = {
        Surface(content = offlineCard)
    }
}
