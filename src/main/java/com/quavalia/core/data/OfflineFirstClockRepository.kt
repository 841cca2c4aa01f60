/*
 * Keeps clock records in local storage first and pushes or pulls them against a remote source.
 * Reads and writes go to the local data source, while syncRecordInBackground, syncPendingClocks
 * and syncMissingRemoteEmployeeRecords move records between the two sources and update local sync
 * state from the remote results. A coroutine started at construction keeps a Bloom filter size
 * hint in step with a tunable setting, and the missing-record sync reads that hint. Server-pushed
 * events arrive as JSON and are turned into clocks flagged as coming from the server. Sync methods
 * run on the IO dispatcher, either in the repository's own scope or in the caller's coroutine.
 */
package com.quavalia.core.data

import com.quavalia.core.data.util.BloomFilter
import com.quavalia.core.domain.toZonedDateTime
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.toClockDirection
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.util.asEmptyDataResult

import java.time.ZonedDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.onEach

import org.json.JSONObject

import timber.log.Timber

/**
 * Implementation of ClockRepository that combines local database with
 * remote API.
 */
@Suppress("MagicNumber")
class OfflineFirstClockRepository(
    private val localClockDataSource: LocalClockDataSource,
    private val remoteClockDataSource: RemoteClockDataSource,
    private val settingRepository: SettingRepository,
) : ClockRepository {

    /**
     * Scope owned by the repository for the setting subscription and fire-and-forget syncs, so
     * that work is not cancelled when a caller's coroutine ends.
     */
    private val applicationScope = CoroutineScope(Dispatchers.IO)

    // Default to 100
    private var clockMissingSyncBloomFilterSizeHint = 100
    init {
        // Subscribe to the preference and update the hint when it changes
        applicationScope.launch {
            settingRepository
                .getIntSettingAsFlow(SettingId.TunableClockMissingSyncBloomFilterSizeHint)
                .onEach {
                    Timber.d("Updated tunable: clock_missing_sync_bloom_filter_size_hint=$it")
                    // Until the first emission arrives, the missing-record sync sizes its filter
                    // from the default of 100.
                    clockMissingSyncBloomFilterSizeHint = it
                }
                .collect()
        }
    }
    /**
     * The count flows and upsertClock only touch local storage; sending a record to the server is
     * left to syncRecordInBackground or syncPendingClocks.
     */
    override fun getCountAsFlow(): Flow<Int> =
        localClockDataSource.getCountAsFlow()

    override fun getUnsyncedCountAsFlow(): Flow<Int> =
        localClockDataSource.getUnsyncedCountAsFlow()

    override suspend fun upsertClock(clock: Clock): Result<Long, DataError.Local> =
        localClockDataSource.upsertClock(clock)

    /**
     * Returns at once and does its work in applicationScope. If the id no longer exists locally,
     * nothing is sent. If the post fails, markSynced is never called, so the row keeps its local
     * sync state.
     */
    override fun syncRecordInBackground(id: Long) {
        applicationScope.launch {
            val clock = localClockDataSource.getById(id) ?: return@launch

            val remoteResult = remoteClockDataSource.postClock(clock)
            when (remoteResult) {
                is Result.Error -> Timber.w("Failed to sync clock: $id")
                is Result.Success -> {
                    Timber.d("Successfully synced clock: $id")
                    // Passes the remote response data to the local source together with the local
                    // id.
                    localClockDataSource.markSynced(id, remoteResult.data)
                }
            }
        }
    }

    /**
     * Sends unsynchronized clocks in batches of up to 25 until a fetch comes back empty. For
     * example, 60 pending rows give posts of 25, 25 and 10, then an empty fetch and Success. The
     * loop can only end if markSyncedBatch stops those rows from being returned by
     * getUnsynchronizedClocks. An error returns at once, and batches already marked stay marked.
     */
    override suspend fun syncPendingClocks(): Result<Unit, DataError> {
        val result: Result<Unit, DataError> = withContext(Dispatchers.IO) {
            var clockBatch = localClockDataSource.getUnsynchronizedClocks(25)
            if (clockBatch.isEmpty()) {
                return@withContext Result.Success(Unit)
            }
            var remoteResult = remoteClockDataSource.postClockBatch(clockBatch)
            while (true) {
                when (remoteResult) {
                    is Result.Error -> {
                        Timber.w("Failed to sync clock batch: ${remoteResult.error.name}")
                        return@withContext remoteResult
                    }
                    is Result.Success -> {
                        // The ids come from the batch that was just posted, so they match the data
                        // returned for that same post.
                        val localIds = clockBatch.map { it.id }
                        localClockDataSource.markSyncedBatch(localIds, remoteResult.data)
                    }
                }
                // The next batch is fetched only after the previous one has been marked.
                clockBatch = localClockDataSource.getUnsynchronizedClocks(25)
                when {
                    clockBatch.isEmpty() -> { break }
                    else -> { remoteResult = remoteClockDataSource.postClockBatch(clockBatch) }
                }
            }
            Result.Success(Unit)
        }
        return result
    }

    /**
     * Builds a Bloom filter of the employee's local timestamps, as strings, in [from, to] and
     * sends it in Base64 so the remote side can return records in that range. Any records received
     * are upserted locally. A remote error is returned unchanged, and a local upsert error is
     * turned into an empty-data error.
     */
    @Suppress("MagicNumber")
    override suspend fun syncMissingRemoteEmployeeRecords(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): Result<Unit, DataError> = withContext(Dispatchers.IO) {
        var localResult: Result<Unit, DataError.Local>
        // Get the timestamps of all local records in the [from, to] interval
        val localRecordBloomFilters =
            localClockDataSource.getEmployeeClockTimestampsInRange(employeeId, from, to)
                .map { it.toString() }

        // The size is the tunable hint, but never less than the local count plus one. For example,
        // with a hint of 100, 40 local timestamps give 100 and 250 give 251. The extra slot
        // matches the one attendance timestamp that may be added below.
        val bloomFilterSize: Int = maxOf(clockMissingSyncBloomFilterSizeHint, localRecordBloomFilters.size + 1)
        val bloomFilter =
            BloomFilter.createOptimalFromElementList(localRecordBloomFilters, bloomFilterSize, 0.01)

        // Include the timestamp of the latest attendance record
        localClockDataSource.getLastAttendanceRecord(employeeId)?.let {
            // The last attendance record's timestamp is put in the set even when it lies outside
            // [from, to].
            bloomFilter.add(it.timestamp.toString())
        }

        // The filter is serialized only after every element has been added, since later additions
        // would not be part of what is sent.
        val localRecordBloomFilterBase64 = bloomFilter.toBase64String()

        val res = remoteClockDataSource.fetchMissingRemoteEmployeeRecords(
            from,
            to,
            employeeId,
            localRecordBloomFilterBase64
        )

        when (res) {
            is Result.Success -> {
                localResult = localClockDataSource.upsertClocks(res.data)
                when (localResult) {
                    is Result.Error -> {
                        Timber.w("Failed to upsert missing records locally: ${localResult.error.name}")
                        // Only the error survives this conversion; the local result's data is
                        // dropped.
                        return@withContext localResult.asEmptyDataResult()
                    }
                    is Result.Success -> {
                        Timber.d("Successfully inserted missing records")
                        return@withContext Result.Success(Unit)
                    }
                }
            }
            is Result.Error -> {
                return@withContext res
            }
        }
    }

    /**
     * The total and last-record queries below pass straight through to the local source, so they
     * cover only what is stored on this device, including records pulled from the server.
     */
    override fun getUnitTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Float> {
        return localClockDataSource.getUnitTeamTotalSince(since, useMultiDeviceTotals)
    }

    override suspend fun getUnitPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean,
    ): Float {
        return localClockDataSource.getUnitPickerTotalSince(employeeId, since, useMultiDeviceTotals)
    }

    override fun getWeightTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Float> {
        return localClockDataSource.getWeightTeamTotalSince(since, useMultiDeviceTotals)
    }

    override suspend fun getWeightPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean,
    ): Float {
        return localClockDataSource.getWeightPickerTotalSince(employeeId, since, useMultiDeviceTotals)
    }

    override suspend fun getLastClockTime(employeeId: String): Long? {
        return localClockDataSource.getLastClockTime(employeeId)
    }

    override suspend fun getLastClockTimeByMode(employeeId: String, mode: ClockMode): Long? {
        return localClockDataSource.getLastClockTimeByMode(employeeId, mode)
    }

    override suspend fun getLastAttendanceRecord(employeeId: String): Clock? {
        return localClockDataSource.getLastAttendanceRecord(employeeId)
    }

    override suspend fun getLastClockRecord(employeeId: String): Clock? {
        return localClockDataSource.getLastClockRecord(employeeId)
    }

    /**
     * A null event is ignored, and anything that is not a JSONObject fails the cast. Missing keys
     * fall back to empty strings or zero, so a partial event still yields a clock. The clock is
     * built with id 0, synchronized false and fromServer true.
     */
    override suspend fun upsertClockFromServerEvent(event: Any?) {
        if (event == null) return
        val record = event as JSONObject

        val employeeId = record.optString("employeeId", "")
        val timeId = record.optString("timeId", "")
        val timestamp = record.optLong("timestamp", 0L)
        val mode = record.optInt("mode", 0)
        val attendanceState = record.optString("attendanceState", "")
        val lookup1 = record.optString("lookup1", "")
        val lookup2 = record.optString("lookup2", "")
        val lookup3 = record.optString("lookup3", "")
        val quantity = record.optDouble("quantity", 0.0)
        val serverId = record.optString("_id", "")

        val clock = Clock(
            id = 0,
            synchronized = false,
            fromServer = true,
            serverId = serverId,
            employeeId = employeeId,
            timeId = timeId,
            timestamp = timestamp.toZonedDateTime(),
            mode = mode.toClockMode(),
            attendanceState = attendanceState.toClockDirection(),
            lookup1 = lookup1,
            lookup2 = lookup2,
            lookup3 = lookup3,
            quantity = quantity
        )

        // The upsert result is ignored, so a failed local write is not reported to the caller.
        localClockDataSource.upsertClock(clock)
    }
}
