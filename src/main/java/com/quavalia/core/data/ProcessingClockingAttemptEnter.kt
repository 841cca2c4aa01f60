package com.quavalia.core.data

/**
 * Coroutine body run when entering the ProcessingClockingAttempt state.
 *
 * Hands the attempt's snapshot to [ClockingServiceImpl.onProcessingClockingAttemptEnter].
 *
 * @param state The ProcessingClockingAttempt state containing the clocking attempt snapshot
 */
internal suspend fun ClockingServiceImpl.processingClockingAttemptEnter(
    impl: ClockingServiceImpl,
    state: ClockingServiceImpl.State.ProcessingClockingAttempt
) {
    val snapshot = state.snapshot
    // Processing uses the values captured when authentication succeeded, not the current flow
    // values.
    impl.onProcessingClockingAttemptEnter(snapshot)
}
