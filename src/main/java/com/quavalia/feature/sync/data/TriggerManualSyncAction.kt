package com.quavalia.feature.sync.data

/** Callable implementation of [() -> Unit] that delegates to [ActiveSyncServiceImpl.triggerManualSync].
 *
 * The result of the sync trigger is discarded.
 */
internal class TriggerManualSyncAction(
    private val receiver: ActiveSyncServiceImpl,
) : () -> Unit {
    /**
     * Matches the () -> Unit shape, so callers get no result or status back.
     */
    override fun invoke() {
        receiver.triggerManualSync()
    }
}
