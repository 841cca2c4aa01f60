package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

/** Callable implementation of [suspend (AppEvent) -> Unit] that delegates to online-activation logic. */
internal class OnlineActivationHandler(
    private val service: ActiveSyncServiceImpl,
) {
    suspend operator fun invoke(event: AppEvent) {
        // The event is never read; manual sync still runs when offline-only mode skips the
        // realtime channel.
        service.mIsLocked = false
        if (!service.mIsOfflineOnly.value) {
            service.realtimeSyncChannel
                .start()
        }
        service.triggerManualSync()
    }
}
