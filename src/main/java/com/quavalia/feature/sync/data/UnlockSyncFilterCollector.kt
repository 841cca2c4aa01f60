package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

import kotlinx.coroutines.flow.FlowCollector

/** Callable implementation of [FlowCollector] that forwards only [AppEvent.UnlockSync] events. */
internal class UnlockSyncFilterCollector(private val downstream: FlowCollector<AppEvent>) : FlowCollector<AppEvent> {
  override suspend fun emit(value: AppEvent) {
    // Every other event type is dropped without error; matching events pass through unchanged.
    if (value is AppEvent.UnlockSync) downstream.emit(value)
  }
}
