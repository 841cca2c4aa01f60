/*
 * Each collect call collects the wrapped flow again through a new
 * DeviceLockedOutFilteredCollector. Every collector therefore gets its own subscription and sees
 * only lockout events, while the element type stays AppEvent.
 */
package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * [Flow] that wraps [flow] and passes on only [AppEvent.DeviceLockedOut] events.
 */
class DeviceLockedOutFilteredFlow(
    private val flow: Flow<AppEvent>,
) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Upstream still emits every event; non-lockout events are only withheld from this
        // collector.
        flow.collect(DeviceLockedOutFilteredCollector(collector))
    }
}
