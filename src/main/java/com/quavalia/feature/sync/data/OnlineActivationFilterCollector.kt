package com.quavalia.feature.sync.data

import com.quavalia.core.domain.events.AppEvent

import kotlinx.coroutines.flow.FlowCollector

/** Callable implementation of [FlowCollector] that forwards only [AppEvent.OnlineActivation] events. */
internal class OnlineActivationFilterCollector(private val downstream: FlowCollector<AppEvent>) :
    FlowCollector<AppEvent> {
  override suspend fun emit(value: AppEvent) {
    // Only this subtype passes; all other events are dropped without error and in order.
    if (value is AppEvent.OnlineActivation) downstream.emit(value)
  }
}
