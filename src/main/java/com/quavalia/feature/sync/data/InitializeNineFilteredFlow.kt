package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Step 9: [Flow] that wraps [flow] and passes on only [AppEvent.DeviceLockedOut] events.
 */
class InitializeNineFilteredFlow(
    private val flow: Flow<AppEvent>,
) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Upstream still emits every event; non-lockout events are only withheld from this
        // collector.
        flow.collect(InitializeNineFilteredCollector(collector))
    }
}
