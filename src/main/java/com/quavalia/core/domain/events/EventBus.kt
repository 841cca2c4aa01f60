/*
 * Contract only: one shared stream of events and a suspending way to add to it.
 */
package com.quavalia.core.domain.events

import kotlinx.coroutines.flow.SharedFlow

/** App-wide bus: components post [AppEvent]s and observe the ones posted by others. */
interface EventBus {
    val events: SharedFlow<AppEvent>

    suspend fun post(event: AppEvent)
}
