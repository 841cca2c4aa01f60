package com.quavalia.feature.sync.domain

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction for a real-time server-push channel that emits
 * [RealtimeSignal] values.
 */
interface RealtimeSyncChannel {
    /**
     * A flow of signals that fires whenever a relevant change occurs on the backend.
     */
    val signals: Flow<RealtimeSignal>

    /**
     * Connect to the backend and begin watching for changes.
     */
    fun start()

    /** Disconnect and release resources. */
    fun stop()
}
