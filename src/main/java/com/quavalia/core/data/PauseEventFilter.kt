/*
 * Forwards only activity-pause events to the wrapped collector and silently drops every other
 * AppEvent.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

class PauseEventFilter(
    private val collector: FlowCollector<AppEvent>
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        if (value is AppEvent.ActivityLifecycleEventPause)
            collector.emit(value)
    }
}
