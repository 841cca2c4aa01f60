/*
 * Narrows an AppEvent flow to resume events; each collect call wraps its collector in a new
 * ResumeEventFilter.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumeEventFlow(
    private val upstream: Flow<AppEvent>
) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        upstream.collect(ResumeEventFilter(collector))
    }
}
