package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A flow that filters the resume events from the upstream app event flow.
 */
@Suppress("Unused")
private class ResumeEventFilterFlow(private val upstream: Flow<AppEvent>) : Flow<AppEvent> {
    /**
     * Collects the filtered resume events from the upstream flow and passes them to the downstream collector.
     */
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Each collect call collects upstream again through a new filter wrapping the given
        // collector; nothing is shared between calls.
        upstream.collect(ResumeEventFilterCollector(collector))
    }
}
