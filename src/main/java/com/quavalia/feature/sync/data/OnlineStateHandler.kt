/*
 * Unlocks sync, starts the realtime channel unless offline-only mode is set, then replays a
 * network-online change through the service when the monitor currently reports online.
 */
package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

/** Callable implementation of [suspend (AppEvent) -> Unit] that delegates to network-online logic. */
internal class OnlineStateHandler(
    private val service: ActiveSyncServiceImpl,
) {
    suspend operator fun invoke(event: AppEvent) {
        service.mIsLocked = false
        if (!service.mIsOfflineOnly.value) {
            service.realtimeSyncChannel
                .start()
        }
        if (service.networkMonitorService
                .isOnline()
                .value
        ) {
            // The incoming event is not read; a new online event sends this path through the
            // service's usual network-change handling.
            service.onNetworkStateChanged(AppEvent.NetworkStateChanged(isOnline = true))
        }
    }
}
