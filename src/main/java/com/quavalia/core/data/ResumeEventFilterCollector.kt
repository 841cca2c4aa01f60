package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * A collector that filters out non-ActivityLifecycleEventResume events and passes them to the downstream collector.
 */

internal class ResumeEventFilterCollector (private val downstream: FlowCollector<AppEvent>) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.ActivityLifecycleEventResume -> {
                // Only resume events pass downstream; others are dropped without error, which the
                // unchecked cast in the resume collector depends on.
                downstream.emit(value)
            }
            else -> {
                // Other events are dropped.
            }
        }
    }
}
