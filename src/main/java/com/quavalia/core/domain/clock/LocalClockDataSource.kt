package com.quavalia.core.domain.clock

import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow

/**
 * Writes return a Result carrying DataError.Local on failure. Reads return plain values, nullables
 * or Flows.
 */
interface LocalClockDataSource {
    suspend fun upsertClock(clock: Clock): Result<Long, DataError.Local>

    /**
     * Changes the direction of an existing record; the time goes in as a raw Long.
     */
    suspend fun changeState(id: Long, newDirection: ClockDirection, changedAt: Long): Result<Unit, DataError.Local>

    /**
     * Null means no clock could be returned for this id.
     */
    suspend fun getById(id: Long): Clock?

    fun getCountAsFlow(): Flow<Loadable<Int>>

    suspend fun getLastAttendanceRecord(employeeId: String): Clock?

    suspend fun getLastClockRecord(employeeId: String): Clock?

    suspend fun getUnitPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean,
    ): Double

    /**
     * Team totals are Flows, so they are observed over time. Picker totals are read once per
     * suspend call.
     */
    fun getUnitTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double>

    suspend fun getWeightPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean,
    ): Double

    fun getWeightTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double>

    /**
     * At most limit clocks for this employee come back per call.
     */
    suspend fun getUnsynchronizedClocks(
        employeeId: String,
        limit: Int,
    ): List<Clock>

    /**
     * Loadable keeps a count that has not loaded apart from a real zero.
     */
    fun getUnsynchronizedCountAsFlow(): Flow<Loadable<Int>>

    /**
     * Links the local record id to the id the server assigned.
     */
    suspend fun markSynced(id: Long, serverId: String): Result<Unit, DataError.Local>

    /** Marks multiple clocks as synced. */
    suspend fun markSyncedBatch(ids: List<Long>, serverIds: List<String?>): Result<Unit, DataError.Local>

    /** Upserts a clock received from the server. */
    suspend fun upsertClockFromServerEvent(clock: Clock): Result<Unit, DataError.Local>

    /** Applies a server refusal to the clock with [id]. */
    suspend fun applyRefusal(id: Long, code: String, serverState: ClockServerState): Result<Unit, DataError.Local>

    /** Clears the edit refusal reasons of all clocks. */
    suspend fun clearEditRefusalReasons(): Result<Unit, DataError.Local>

    /** Applies the data retention policy of [days] days. */
    suspend fun applyDataRetentionPolicy(days: Int)

    /** Returns natural keys of clocks for [employeeId] in [from, to]. */
    suspend fun getEmployeeNaturalKeysInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): List<String>

    /** Returns server IDs of clocks for [employeeId] in [from, to]. */
    suspend fun getEmployeeServerIdsInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): List<String>

    /** Returns the number of unsynchronized clock records for [employeeId]. */
    suspend fun getEmployeeUnsynchronizedClockCount(employeeId: String): Int

    /** Inserts many clocks at once. */
    suspend fun batchInsertSyncRecords(clocks: List<Clock>): Result<Unit, DataError.Local>

    /** Returns employee IDs that have at least one pending clock record. */
    suspend fun getEmployeeIdsWithPendingClocks(): List<String>

    /** Replaces the records of [employeeId] in [from, to] with [records]. */
    suspend fun replaceEmployeeRecordsInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime,
        records: List<Clock>,
    ): Result<Unit, DataError.Local>

    /** Adopts server-assigned IDs for existing records. */
    suspend fun adoptCanonicalIds(records: List<Clock>): Result<Unit, DataError.Local>

    /** Adopts clock records already acknowledged by the server into the local DB. */
    suspend fun adoptDdRecords(records: List<Clock>): Result<Unit, DataError.Local>
}
