package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Callable implementation of [Flow] of type [AppEvent] that filters [AppEvent.OnlineActivation] events. */
internal class OnlineActivationFlow(private val upstream: Flow<AppEvent>) : Flow<AppEvent> {
  override suspend fun collect(collector: FlowCollector<AppEvent>) {
    // Each collect call wraps its own collector and collects upstream again; nothing is shared
    // between collectors.
    upstream.collect(OnlineActivationFilterCollector(collector))
  }
}
