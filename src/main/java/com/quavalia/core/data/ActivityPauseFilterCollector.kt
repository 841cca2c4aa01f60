package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only activity pause events to the downstream collector.
 */
class ActivityPauseFilterCollector(private val downstream: FlowCollector<AppEvent>): FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Other event types are dropped here, so a downstream collector such as
        // ActivityPauseCollector can cast unchecked.
        if (value is AppEvent.ActivityLifecycleEventPause) {
            downstream.emit(value)
        }
    }
}
