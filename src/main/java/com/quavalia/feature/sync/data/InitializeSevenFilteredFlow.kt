/*
 * Wraps an event flow so its values reach each downstream collector only through
 * InitializeSevenFilteredCollector.
 */
package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InitializeSevenFilteredFlow(
    private val flow: Flow<AppEvent>,
) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        // Each collect call starts a fresh collection of the wrapped flow with a new wrapping
        // collector.
        flow.collect(InitializeSevenFilteredCollector(collector))
    }
}
