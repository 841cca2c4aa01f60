/*
 * Filters a flow of app events down to device lockouts by wrapping the downstream collector. Other
 * events never reach it, and each lockout is passed on within the same emit call.
 */
package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.FlowCollector

/** Collector that forwards only [AppEvent.DeviceLockedOut] events to [collector]. */
class DeviceLockedOutFilteredCollector<T>(
    private val collector: FlowCollector<T>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The cast is unchecked, so a value that is not an AppEvent throws ClassCastException
        // rather than being skipped.
        if ((value as AppEvent) is AppEvent.DeviceLockedOut) {
            collector.emit(value)
        }
    }
}
