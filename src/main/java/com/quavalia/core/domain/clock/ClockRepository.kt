package com.quavalia.core.domain.clock

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

interface ClockRepository {

    /**
     * Local failures come back as DataError.Local inside the Result. On success the value is a
     * Long.
     */
    suspend fun upsertClock(clock: Clock): Result<Long, DataError.Local>

    /** Returns the IDs of employees that have pending clock records. */
    suspend fun getEmployeeIdsWithPendingClocks(): List<String>

    /** Clears the edit-refusal reasons from clock records. */
    suspend fun clearEditRefusalReasons(): Result<Unit, DataError.Local>

    /** Changes the direction of the clock identified by [clockId], recording [changedAt]. */
    suspend fun changeClockState(clockId: Long, newDirection: ClockDirection, changedAt: Long): Result<Unit, DataError.Local>

    /**
     * Returns a plain Double rather than a Result, so callers get no error signal from the total
     * queries.
     */
    suspend fun getUnitPickerTotalSince(employeeId: String, since: ZonedDateTime, useMultiDeviceTotals: Boolean): Double

    suspend fun getWeightPickerTotalSince(employeeId: String, since: ZonedDateTime, useMultiDeviceTotals: Boolean): Double

    /**
     * Team totals are Flows from non-suspending calls, unlike the per-employee totals, which
     * return a single suspended value.
     */
    fun getUnitTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double>

    fun getWeightTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double>

    /**
     * Not suspending and returns nothing, so the caller never learns the outcome of this sync.
     */
    fun syncRecordInBackground(id: Long)

    fun getCountAsFlow(): Flow<Loadable<Int>>

    fun getUnsynchronizedCountAsFlow(): Flow<Loadable<Int>>

    /**
     * Nullable result. Callers must handle having no record to return.
     */
    suspend fun getLastAttendanceRecord(employeeId: String): Clock?

    suspend fun getLastClockRecord(employeeId: String): Clock?

    /** Applies a clock received from the server event stream into the local database. */
    suspend fun upsertClockFromServerEvent(event: Any)

    /** Applies the configured data retention policy to clock records older than [days]. */
    suspend fun applyDataRetentionPolicy(days: Int)

    /** Syncs the pending clock records for [employeeId] to the remote system. */
    suspend fun syncPendingEmployeeClocks(employeeId: String): Result<Unit, DataError>

    /**
     * Fetches missing clock records from the remote system for the given employee
     * and date range.
     */
    suspend fun syncMissingRemoteEmployeeRecords(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime
    ): Result<Unit, DataError>
}
