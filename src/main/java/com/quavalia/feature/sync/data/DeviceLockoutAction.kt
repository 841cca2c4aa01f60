package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

/** Marks the service as locked and stops the realtime sync channel when the device is locked out. */
internal class DeviceLockoutAction(private val service: ActiveSyncServiceImpl) : suspend (AppEvent) -> Unit {
    override suspend fun invoke(event: AppEvent) {
        // The flag is set before stop(), so the lock is recorded even if stop() throws.
        service.mIsLocked = true
        service.realtimeSyncChannel.stop()
    }
}
