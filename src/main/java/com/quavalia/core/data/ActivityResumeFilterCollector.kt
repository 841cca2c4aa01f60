package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only activity resume events to the downstream collector.
 */
class ActivityResumeFilterCollector(private val downstream: FlowCollector<AppEvent>): FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        // Other event types are dropped here, so a downstream collector such as
        // ActivityResumeCollector can cast unchecked.
        if (value is AppEvent.ActivityLifecycleEventResume) {
            downstream.emit(value)

        }
    }
}
