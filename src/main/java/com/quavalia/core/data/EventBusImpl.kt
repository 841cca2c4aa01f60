/*
 * Broadcasts app events to every coroutine collecting one shared flow. post logs each event and
 * then emits it, suspending while collectors take it.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.events.AppEvent
import com.quavalia.core.domain.events.EventBus

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import timber.log.Timber

class EventBusImpl : EventBus {
    /**
     * With default settings there is no replay or buffer, so an event posted when nobody collects
     * is lost.
     */
    private val _events = MutableSharedFlow<AppEvent>()
    override val events: SharedFlow<AppEvent> = _events.asSharedFlow()

    override suspend fun post(event: AppEvent) {
        Timber.d("Posting event: $event")
        _events.emit(event)
    }
}
