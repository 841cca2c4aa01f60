package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

/** Callable implementation of [suspend (AppEvent) -> Unit] that delegates to network-state logic. */
internal class NetworkStateChangedHandler(
    private val service: ActiveSyncServiceImpl,
) {
    suspend operator fun invoke(event: AppEvent) {
        // Throws ClassCastException for any other event type, so it must receive only
        // NetworkStateChanged events.
        service.onNetworkStateChanged(event as AppEvent.NetworkStateChanged)
    }
}
