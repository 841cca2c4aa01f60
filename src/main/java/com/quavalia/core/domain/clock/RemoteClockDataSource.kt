/*
 * Declares the suspending network operations for clock records: posting one clock, posting an
 * employee's batch, and fetching remote records for an employee in a time range. Each operation
 * returns a Result that holds either the data or a network error.
 */
package com.quavalia.core.domain.clock

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime

interface RemoteClockDataSource {
    suspend fun postClock(clock: Clock): Result<String, DataError.Network>
    suspend fun postEmployeeClockBatch(employeeId: String, batch: List<Clock>): Result<List<String?>, DataError.Network>
    /**
     * The default body delegates to postEmployeeClockBatch and wraps each id in
     * ClockUploadSlot.Accepted at the same index, so ["a", null] becomes [Accepted("a"), null]; an
     * error is passed on as a new Result.Error.
     */
    suspend fun postEmployeeClockBatchWithSlots(
        employeeId: String,
        batch: List<Clock>,
    ): Result<List<ClockUploadSlot?>, DataError.Network> =
        when (val result = postEmployeeClockBatch(employeeId, batch)) {
            is Result.Error -> Result.Error(result.error)
            // Ids missing from the response map to a null slot
            is Result.Success -> Result.Success(result.data.map { id -> id?.let { ClockUploadSlot.Accepted(it) } })
        }
    suspend fun fetchMissingRemoteEmployeeRecords(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeId: String,
        filter: String,
        heldHash: String,
    ): Result<ClockSyncResult, DataError.Network>
}
