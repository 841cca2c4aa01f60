package com.quavalia.core.data

import com.quavalia.core.data.clock.ClockReconcileRequest
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.toZonedDateTime
import com.quavalia.core.domain.backend.BackendKind
import com.quavalia.core.domain.backend.BackendProvider
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.ClockRepository
import com.quavalia.core.domain.clock.ClockUploadSlot
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.clock.RemoteClockDataSource
import com.quavalia.core.domain.clock.ddClockNaturalKey
import com.quavalia.core.domain.clock.toClockDirection
import com.quavalia.core.domain.clock.toClockDirectionString
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import com.quavalia.core.domain.util.asEmptyDataResult

import java.time.ZonedDateTime

import kotlin.math.ceil

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

import timber.log.Timber

private const val CLOCK_BATCH_SIZE = 50 // Number of records to fetch at a time

class ClockRepositoryImpl(
    private val localClockDataSource: LocalClockDataSource,
    private val remoteClockDataSource: RemoteClockDataSource,
    private val settingRepository: SettingRepository,
    private val backendProvider: BackendProvider,
) : ClockRepository {

    /**
     * Background work launched here runs on IO and is not tied to any caller.
     * syncRecordInBackground therefore returns before the upload finishes.
     */
    private val applicationScope: CoroutineScope = CoroutineScope(Dispatchers.IO)

    /**
     * Used as 100 until the setting flow first emits, so early reconciles use this default.
     */
    private var clockMissingSyncBloomFilterSizeHint: Int = 100

    // Keeps the Bloom filter size hint in step with its tunable setting.
    init {
        applicationScope.launch {
            settingRepository.getIntSettingAsFlow(SettingId.TunableClockMissingSyncBloomFilterSizeHint)
                .flowOn(Dispatchers.IO)
                .distinctUntilChanged()
                .collect { sizeHint ->
                    Timber.d("Updated tunable: clock_missing_sync_bloom_filter_size_hint=$sizeHint")
                    clockMissingSyncBloomFilterSizeHint = sizeHint
                }
        }
    }

    override fun getCountAsFlow(): Flow<Loadable<Int>> {
        return localClockDataSource.getCountAsFlow()
    }

    override fun getUnsynchronizedCountAsFlow(): Flow<Loadable<Int>> {
        return localClockDataSource.getUnsynchronizedCountAsFlow()
    }

    override suspend fun upsertClock(clock: Clock): Result<Long, DataError.Local> {
        // DDConnect stores the employee id as the clock's time id.
        val toStore = if (backendProvider.kind == BackendKind.DDConnect) {
            val ddEmployeeId = clock.employeeId
            clock.copy(timeId = ddEmployeeId)
        } else clock
        return localClockDataSource.upsertClock(toStore)
    }

    override suspend fun getEmployeeIdsWithPendingClocks(): List<String> {
        return localClockDataSource.getEmployeeIdsWithPendingClocks()
    }

    override fun syncRecordInBackground(id: Long) {
        applicationScope.launch {
            // A row that no longer exists is silently skipped.
            val clock = localClockDataSource.getById(id) ?: return@launch
            
            val remoteResult = remoteClockDataSource.postClock(clock)
            when (remoteResult) {
                is Result.Error -> {
                    // On failure the clock is not marked synced, so it stays in the unsynchronized
                    // count for the batch sync.
                    Timber.w("Failed to sync clock: $id")
                }

                is Result.Success -> {
                    Timber.d("Successfully synced clock: $id")
                    localClockDataSource.markSynced(id, remoteResult.data)
                }
            }
        }
    }

    override suspend fun changeClockState(
        clockId: Long,
        newDirection: ClockDirection,
        changedAt: Long
    ): Result<Unit, DataError.Local> {
        return localClockDataSource.changeState(clockId, newDirection, changedAt)
    }

    override suspend fun clearEditRefusalReasons(): Result<Unit, DataError.Local> {
        return localClockDataSource.clearEditRefusalReasons()
    }

    override suspend fun syncPendingEmployeeClocks(employeeId: String): Result<Unit, DataError> {
        try {
            val recordCount = localClockDataSource.getEmployeeUnsynchronizedClockCount(employeeId).toInt()
            // For example, 120 pending records give ceil(120 / 50.0) = 3 batches and at most 4
            // passes. With 0 records there is one pass, which finds nothing and returns success.
            val batchCount: Int = ceil(recordCount / CLOCK_BATCH_SIZE.toFloat()).toInt()

            // Each pass re-reads the first CLOCK_BATCH_SIZE unsynchronized rows with no offset, so
            // progress depends on rows being marked between passes. The count-based bound with one
            // spare pass keeps the loop finite even when rows stay unsynchronized, such as after a
            // logged local write failure.
            repeat(batchCount + 1) {
                // Process one batch - get the next batch, process it, then repeat
                val clocksToSync = localClockDataSource.getUnsynchronizedClocks(employeeId, CLOCK_BATCH_SIZE)

                // Ends as soon as nothing is left, so the spare pass normally only confirms an
                // empty queue.
                if (clocksToSync.isEmpty())
                    return Result.Success(Unit)

                if (backendProvider.kind == BackendKind.DDConnect) {
                    // DDConnect: bulk upload answered with one slot per clock; each
                    // slot either marks its clock synced or stores a refusal.
                    val response = remoteClockDataSource.postEmployeeClockBatchWithSlots(employeeId, clocksToSync)
                    when (response) {
                        is Result.Error -> {
                            Timber.w("Failed to sync clock batch: ${response.error.name}")
                            // Stops at the first failed batch. Batches already applied stay
                            // marked.
                            return response
                        }
                        is Result.Success -> applyUploadSlots(clocksToSync, response.data)
                    }
                } else {
                    // RC: the returned server ids are paired with the local ids and
                    // the whole batch is marked synced.
                    val response = remoteClockDataSource.postEmployeeClockBatch(employeeId, clocksToSync)
                    when (response) {
                        is Result.Error -> {
                            Timber.w("Failed to sync clock batch: ${response.error.name}")
                            return response
                        }

                        is Result.Success -> {
                            val localIds = clocksToSync.map { it.id }
                            val localWriteResult = localClockDataSource.markSyncedBatch(
                                // Records the server returned no id for are left unsynced.
                                ids = localIds.filterIndexed { i, _ -> response.data.getOrNull(i) != null },
                                serverIds = response.data.filterNotNull()
                            )
                            // A failed local write is only logged and the sync still counts as a
                            // success. Those rows stay unsynchronized and are re-sent on a later
                            // pass.
                            if (localWriteResult is Result.Error)
                                Timber.e("Failed to update records with server ID: ${localWriteResult.error}")
                        }
                    }
                }
            }

            return Result.Success(Unit)
        } catch (e: Exception) {
            return Result.Error(DataError.Network.UNKNOWN)
        }
    }

    /**
     * Apply a DDConnect bulk-upload server response slot-by-slot, paired with
     * the input [clocksToSync] by position. Accepted rows are marked synced;
     * refused rows persist their reason + server state via
     * [LocalClockDataSource.applyRefusal]. An input item without a matching
     * slot is skipped.
     */
    private suspend fun applyUploadSlots(clocksToSync: List<Clock>, slots: List<ClockUploadSlot?>) {
        clocksToSync.indices.forEach { i ->
            val localId = clocksToSync[i].id
            // Slots are matched to clocks by list position only, so the server must answer in the
            // same order the clocks were sent.
            val result = when (val slot = slots.getOrNull(i)) {
                is ClockUploadSlot.Accepted ->
                    localClockDataSource.markSynced(localId, slot.serverId)
                is ClockUploadSlot.Refused ->
                    localClockDataSource.applyRefusal(localId, slot.code, slot.serverState)
                // A clock with no slot is left unchanged and is fetched again on a later pass or
                // sync.
                null -> return@forEach
            }
            if (result is Result.Error)
                Timber.e("Failed to apply upload result for clock $localId: ${result.error}")
        }
    }

    override suspend fun syncMissingRemoteEmployeeRecords(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime
    ): Result<Unit, DataError> {
        // Always runs on IO, whatever context the caller uses.
        return withContext(Dispatchers.IO) {
            val isDd = backendProvider.kind == BackendKind.DDConnect

            // Latest attendance record for the employee, used as the reconcile anchor.
            val latestAttendance = localClockDataSource.getLastAttendanceRecord(employeeId)

            val reconcileRequest = if (isDd) {
                // DD: key the Bloom filter on the locally-held natural keys in
                // range and anchor on the latest record's key.
                val localNaturalKeys = localClockDataSource
                    .getEmployeeNaturalKeysInRange(employeeId, from, to)
                // Null when the employee has no attendance record, in which case the request is
                // built without an anchor key.
                val latestAttendanceNaturalKey = latestAttendance?.let {
                    // Built from timeId, epoch-millis timestamp and direction string. For
                    // DDConnect rows, upsertClock has already set timeId to the employee id.
                    ddClockNaturalKey(it.timeId, it.timestamp.toEpochMillisTimestamp(), it.direction.toClockDirectionString())
                }
                ClockReconcileRequest.buildForDd(
                    naturalKeys = localNaturalKeys,
                    seedNaturalKey = latestAttendanceNaturalKey,
                    sizeHint = clockMissingSyncBloomFilterSizeHint
                )
            } else {
                // RC: Bloom filter of the held server ids, anchored on the
                // server id of the latest record.
                val heldServerIds = localClockDataSource
                    .getEmployeeServerIdsInRange(employeeId, from, to)
                ClockReconcileRequest.buildForRc(
                    serverIds = heldServerIds,
                    seedServerId = latestAttendance?.serverId,
                    sizeHint = clockMissingSyncBloomFilterSizeHint
                )
            }

            val syncResult = when (val remoteResult = remoteClockDataSource.fetchMissingRemoteEmployeeRecords(
                from = from,
                to = to,
                employeeId = employeeId,
                filter = reconcileRequest.filter,
                heldHash = reconcileRequest.heldHash
            )) {
                is Result.Error -> return@withContext remoteResult
                is Result.Success -> remoteResult.data
            }

            // Adopt the returned records additively.
            val upsertResult = if (isDd) {
                localClockDataSource.adoptDdRecords(syncResult.records)
            } else {
                localClockDataSource.adoptCanonicalIds(syncResult.records)
            }
            // fullResend is only logged. The records are adopted the same way as a partial answer,
            // and nothing is removed locally.
            if (isDd && syncResult.fullResend) {
                Timber.d("DD reconcile fullResend: adopted ${syncResult.records.size} records additively")
            }
            return@withContext when (upsertResult) {
                is Result.Error -> {
                    Timber.w("Failed to upsert missing records locally: ${upsertResult.error.name}")
                    // Keeps the local error but drops its data type so it fits the Unit result.
                    upsertResult.asEmptyDataResult()
                }
                is Result.Success -> {
                    Timber.d("Successfully reconciled missing records")
                    Result.Success(Unit)
                }
            }
        }
    }

    override fun getUnitTeamTotalSince(
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Flow<Double> {
        return localClockDataSource.getUnitTeamTotalSince(since, useMultiDeviceTotals)
    }

    override suspend fun getUnitPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Double {
        return localClockDataSource.getUnitPickerTotalSince(employeeId, since, useMultiDeviceTotals)
    }

    override fun getWeightTeamTotalSince(
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Flow<Double> {
        return localClockDataSource.getWeightTeamTotalSince(since, useMultiDeviceTotals)
    }

    override suspend fun getWeightPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Double {
        return localClockDataSource.getWeightPickerTotalSince(employeeId, since, useMultiDeviceTotals)
    }

    override suspend fun getLastAttendanceRecord(employeeId: String): Clock? {
        return localClockDataSource.getLastAttendanceRecord(employeeId)
    }

    override suspend fun getLastClockRecord(employeeId: String): Clock? {
        return localClockDataSource.getLastClockRecord(employeeId)
    }

    // Parses a server clock event (JSON) and upserts it locally.
    override suspend fun upsertClockFromServerEvent(event: Any) {
        // A null event is ignored.
        if (event == null) return
        // Any non-JSONObject event throws here rather than being skipped.
        val json = event as JSONObject

        // Absent fields fall back to empty strings, 0 or 0.0, so a sparse event still produces a
        // row, for example with timestamp 0.
        val clock = Clock(
            id = 0,
            serverId = json.optString("_id", ""),
            employeeId = json.optString("employeeId", ""),
            timeId = json.optString("timeId", ""),
            timestamp = json.optLong("timestamp", 0L).toZonedDateTime(),
            mode = json.optInt("mode", 0).toClockMode(),
            direction = json.optString("attendanceState", "").toClockDirection(),
            lookup1 = json.optString("lookup1", ""),
            lookup2 = json.optString("lookup2", ""),
            lookup3 = json.optString("lookup3", ""),
            quantity = json.optDouble("quantity", 0.0)
        )

        localClockDataSource.upsertClockFromServerEvent(clock)
    }

    override suspend fun applyDataRetentionPolicy(days: Int) {
        localClockDataSource.applyDataRetentionPolicy(days)
    }
}
