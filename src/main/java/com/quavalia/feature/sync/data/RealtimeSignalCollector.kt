/*
 * Feeds a realtime signal flow into the sync service's signal handling.
 */
package com.quavalia.feature.sync.data

import com.quavalia.feature.sync.domain.RealtimeSignal
import kotlinx.coroutines.flow.FlowCollector

/**
 * [FlowCollector] that hands each realtime signal to [ActiveSyncServiceImpl.onRealtimeSignal].
 */
internal class RealtimeSignalCollector(
    private val service: ActiveSyncServiceImpl,
) : FlowCollector<RealtimeSignal> {
    override suspend fun emit(value: RealtimeSignal) {
        // The next signal reaches this collector only after this call returns, so signals are
        // handled one at a time in order.
        service.onRealtimeSignal(value)
    }
}
