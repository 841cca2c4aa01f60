/*
 * Translates a DataError into a WorkManager result, deciding whether failed background work stops
 * or is rescheduled.
 */
package com.quavalia.core.data.workers

import androidx.work.ListenableWorker
import androidx.work.ListenableWorker.Result
import com.quavalia.core.domain.util.DataError

/**
 * With no else branch, this when must list every DataError value, so each new value needs a
 * mapping here.
 */
fun DataError.toWorkerResult(): ListenableWorker.Result =
    when (this) {
        // failure ends the work permanently.
        DataError.Local.DISK_FULL -> Result.failure()
        DataError.Local.INVALID_SYNC_BATCH_SIZE -> Result.failure()
        DataError.Network.BAD_REQUEST -> Result.failure()
        DataError.Network.SERIALIZATION -> Result.failure()
        DataError.Network.UNKNOWN -> Result.failure()
        // retry has WorkManager run the work again later.
        DataError.Network.ACCOUNT_SUSPENDED -> Result.retry()
        DataError.Network.NO_INTERNET -> Result.retry()
        DataError.Network.PERMISSION_DENIED -> Result.retry()
        DataError.Network.REQUEST_TIMEOUT -> Result.retry()
        DataError.Network.SERVER_ERROR -> Result.retry()
        DataError.Network.THROTTLED -> Result.retry()
        DataError.Network.UNAUTHORIZED -> Result.retry()
    }
