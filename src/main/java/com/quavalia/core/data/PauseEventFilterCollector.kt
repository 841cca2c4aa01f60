package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * A collector that filters out non-ActivityLifecycleEventPause events and passes them to the downstream collector.
 */

internal class PauseEventFilterCollector (private val downstream: FlowCollector<AppEvent>) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.ActivityLifecycleEventPause -> {
                // Only pause events pass downstream; others are dropped without error, which the
                // unchecked cast in the pause collector depends on.
                downstream.emit(value)
            }
            else -> {
                // Other events are dropped.
            }
        }
    }
}
