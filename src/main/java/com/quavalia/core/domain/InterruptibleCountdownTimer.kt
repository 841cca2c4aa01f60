/*
 * Fires a callback once after a fixed delay on the main dispatcher; stop cancels a pending
 * countdown without firing it.
 */
package com.quavalia.core.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterruptibleCountdownTimer(
    private val durationMillis: Long,
    private val onTimerFinish: () -> Unit,
) {
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var timerJob: Job? = null

    fun startOrReset() {
        // Cancelling first leaves at most one pending countdown, so each call restarts the full
        // duration from zero.
        timerJob?.cancel()
        timerJob = scope.launch {
            delay(durationMillis)
            onTimerFinish()
        }
    }

    fun stop() {
        timerJob?.cancel()
    }
}
