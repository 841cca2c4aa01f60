/*
 * Narrows an upstream AppEvent flow to activity pause events, filtering lazily on each collection.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActivityPauseFilterFlow(private val upstream: Flow<AppEvent>): Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Every collect call starts a fresh upstream collection.
        upstream.collect(ActivityPauseFilterCollector(collector))
    }
}
