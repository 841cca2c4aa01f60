/*
 * Runs the repository sync of pending clocks as background work and converts its outcome into a
 * WorkManager result, retrying or failing according to the DataError mapping.
 */
package com.quavalia.core.data.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.util.Result

class SyncLocalClocksWorker(
    context: Context,
    params: WorkerParameters,
    private val clockRepository: ClockRepository,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Give up once the work has been attempted five times
        if (runAttemptCount >= 5) return ListenableWorker.Result.failure()

        return when (val result = clockRepository.syncPendingClocks()) {
            is Result.Error -> result.error.toWorkerResult()
            is Result.Success -> ListenableWorker.Result.success()
        }
    }
}
