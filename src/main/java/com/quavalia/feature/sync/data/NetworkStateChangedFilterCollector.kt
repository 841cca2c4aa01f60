package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

import kotlinx.coroutines.flow.FlowCollector

/** Callable implementation of [FlowCollector] that forwards only [AppEvent.NetworkStateChanged] events. */
internal class NetworkStateChangedFilterCollector(private val downstream: FlowCollector<AppEvent>) :
    FlowCollector<AppEvent> {
  override suspend fun emit(value: AppEvent) {
    // Only this subtype passes, which is what the cast in NetworkStateChangedHandler needs.
    if (value is AppEvent.NetworkStateChanged) downstream.emit(value)
  }
}
