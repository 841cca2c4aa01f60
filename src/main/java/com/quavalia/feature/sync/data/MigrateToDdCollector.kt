package com.quavalia.feature.sync.data

import kotlinx.coroutines.flow.FlowCollector

/** Callable implementation of [FlowCollector] of [Unit] that delegates to [ActiveSyncServiceImpl.maybeMigrateToDdUseCase].
 *
 * Runs the migration use case each time a value is emitted.
 */
internal class MigrateToDdCollector(
    private val service: ActiveSyncServiceImpl,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // The Unit value carries nothing, so every emission, including a repeated one, calls
        // execute again.
        service.maybeMigrateToDdUseCase
            .execute()
    }
}
