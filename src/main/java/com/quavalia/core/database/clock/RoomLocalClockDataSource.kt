/*
 * Keeps clock records in a local Room database behind the LocalClockDataSource contract,
 * converting domain Clock objects to entities and back. Most writes turn SQLiteFullException into
 * a DISK_FULL result, while other exceptions propagate unless a method catches them itself. Record
 * counts and team totals are exposed as Flows, and lookups and writes are suspend calls. Server
 * data is reconciled by matching local rows on time id plus epoch-millis timestamp, then either
 * attaching the server id or inserting the remote record. replaceEmployeeRecordsInRange depends on
 * that path: it deletes first and then delegates to adoptCanonicalIds.
 */
package com.quavalia.core.database.clock

import android.database.sqlite.SQLiteFullException

import com.quavalia.core.database.observedCount
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.Loadable
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.Clock
import com.quavalia.core.domain.clock.ClockDirection
import com.quavalia.core.domain.clock.clockKeyState
import com.quavalia.core.domain.clock.ddClockNaturalKey
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.ClockServerState
import com.quavalia.core.domain.clock.LocalClockDataSource
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import java.time.Duration
import java.time.Instant
import java.time.ZonedDateTime

import kotlinx.coroutines.flow.Flow

import timber.log.Timber

/**
 * All persistence goes through clockDao; the database handle is used only to wrap the count flows.
 */
class RoomLocalClockDataSource(
    private val database: RemoteClockingDatabase,
    private val clockDao: ClockDao
) : LocalClockDataSource {

    /**
     * The DAO's raw count flow is passed through database.observedCount with the "clock" label, so
     * callers receive Loadable values rather than bare integers.
     */
    override fun getCountAsFlow(): Flow<Loadable<Int>> = database.observedCount(
        clockDao.getCountAsFlow(),
        "clock"
    )

    /**
     * Uses the same "clock" label as the total count; only the DAO query differs.
     */
    override fun getUnsynchronizedCountAsFlow(): Flow<Loadable<Int>> = database.observedCount(
        clockDao.getUnsynchronizedCountAsFlow(),
        "clock"
    )

    /**
     * A missing row yields null through the safe call instead of an exception.
     */
    override suspend fun getById(id: Long): Clock? =
        clockDao.getById(id)?.toClock()

    override suspend fun getUnsynchronizedClocks(employeeId: String, limit: Int): List<Clock> =
        clockDao.getUnsynchronizedClocks(employeeId, limit).map { it.toClock() }

    override suspend fun getEmployeeIdsWithPendingClocks(): List<String> =
        clockDao.getEmployeeIdsWithUnsyncedClocks()

    /**
     * The value returned by the DAO upsert is handed back as the record id; only a full disk is
     * converted into an error result.
     */
    override suspend fun upsertClock(clock: Clock): Result<Long, DataError.Local> {
        return try {
            val recordId = clockDao.upsertClock(clock.toClockEntity())
            Result.Success(recordId)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    /**
     * Unlike the other writes, this catches every Throwable and reports each failure as DISK_FULL.
     */
    override suspend fun upsertClockFromServerEvent(clock: Clock): Result<Unit, DataError.Local> {
        return try {
            clockDao.bareInsertOnConflictIgnore(clock.toClockEntity())
            Result.Success(Unit)
        } catch (e: Throwable) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun batchInsertSyncRecords(clocks: List<Clock>): Result<Unit, DataError.Local> {
        return try {
            // Splits the list into DAO calls of at most 1000 entities, so 2500 clocks become three
            // inserts of 1000, 1000 and 500. This method opens no transaction, so chunks written
            // before a failure remain.
            clocks.map { it.toClockEntity() }.chunked(1000).forEach { chunk ->
                clockDao.bareInsertBatch(chunk)
            }
            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun markSynced(id: Long, serverId: String): Result<Unit, DataError.Local> {
        return try {
            clockDao.markSynced(id, serverId)
            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun markSyncedBatch(
        ids: List<Long>,
        serverIds: List<String?>
    ): Result<Unit, DataError.Local> {
        return try {
            // A length mismatch returns before any row is touched, because ids and serverIds are
            // paired by index.
            if (ids.size != serverIds.size) {
                return Result.Error(DataError.Local.INVALID_SYNC_BATCH_SIZE)
            }

            for (index in ids.indices) {
                val localId = ids[index]
                // Records without a server id are left unsynced
                val serverId = serverIds[index] ?: continue
                // Each record's failure, a full disk included, is logged and skipped so the
                // remaining records are still marked. The method then returns Success.
                try {
                    clockDao.markSynced(localId, serverId)
                } catch (e: Exception) {
                    Timber.e("Failed to mark clock record $localId as synced with serverId $serverId")
                }
            }

            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun applyRefusal(
        id: Long,
        code: String,
        serverState: ClockServerState
    ): Result<Unit, DataError.Local> {
        return try {
            // Sends the server's direction, original direction and change time along with the
            // refusal code in a single DAO update.
            clockDao.applyRefusal(
                id,
                serverState.direction,
                serverState.originalDirection,
                serverState.stateChangedAt,
                code.removePrefix("ERR:")
            )
            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun changeState(
        id: Long,
        newDirection: ClockDirection,
        changedAt: Long
    ): Result<Unit, DataError.Local> {
        return try {
            // The domain direction is converted to its entity form before it is stored alongside
            // the change timestamp.
            clockDao.changeState(id, newDirection.toEntity(), changedAt)
            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun clearEditRefusalReasons(): Result<Unit, DataError.Local> {
        return try {
            clockDao.clearEditRefusalReasons()
            Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    /**
     * Sums piecework records from the given instant, converted to epoch millis. The boolean list
     * tells the DAO which flag values to include: both true and false when multi-device totals are
     * on, otherwise only true.
     */
    override fun getUnitTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double> {
        return clockDao.getTeamTotalSince(
            ClockMode.Piecework.fromClockMode(),
            since.toEpochMillisTimestamp(),
            when (useMultiDeviceTotals) {
                true -> listOf(true, false)
                false -> listOf(true)
            }
        )
    }

    override suspend fun getUnitPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Double {
        // Uses the same mode and flag selection as the team total, narrowed to one employee. A
        // null sum, such as when no rows match, becomes 0.0.
        return clockDao.getPickerTotalSince(
            ClockMode.Piecework.fromClockMode(),
            employeeId,
            since.toEpochMillisTimestamp(),
            when (useMultiDeviceTotals) {
                true -> listOf(true, false)
                false -> listOf(true)
            }
        ) ?: 0.0
    }

    /**
     * Uses the same flag selection as the unit team total, but filters on weighing mode.
     */
    override fun getWeightTeamTotalSince(since: ZonedDateTime, useMultiDeviceTotals: Boolean): Flow<Double> {
        return clockDao.getTeamTotalSince(
            ClockMode.Weighing.fromClockMode(),
            since.toEpochMillisTimestamp(),
            when (useMultiDeviceTotals) {
                true -> listOf(true, false)
                false -> listOf(true)
            }
        )
    }

    override suspend fun getWeightPickerTotalSince(
        employeeId: String,
        since: ZonedDateTime,
        useMultiDeviceTotals: Boolean
    ): Double {
        // Weighing counterpart of the unit picker total; it also falls back to 0.0 when the sum is
        // null.
        return clockDao.getPickerTotalSince(
            ClockMode.Weighing.fromClockMode(),
            employeeId,
            since.toEpochMillisTimestamp(),
            when (useMultiDeviceTotals) {
                true -> listOf(true, false)
                false -> listOf(true)
            }
        ) ?: 0.0
    }

    override suspend fun getLastAttendanceRecord(employeeId: String): Clock? =
        clockDao.getLastAttendanceRecord(employeeId)?.toClock()

    override suspend fun getLastClockRecord(employeeId: String): Clock? =
        clockDao.getLastClockRecord(employeeId)?.toClock()

    override suspend fun getEmployeeServerIdsInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime
    ): List<String> =
        clockDao.getEmployeeServerIdsInRange(
            employeeId,
            from.toEpochMillisTimestamp(),
            to.toEpochMillisTimestamp()
        )

    /**
     * Rebuilds natural-key strings from each row's time id, timestamp and direction so they can be
     * compared with keys computed for remote records.
     */
    override suspend fun getEmployeeNaturalKeysInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime
    ): List<String> =
        clockDao.getEmployeeNaturalKeyRowsInRange(
            employeeId,
            from.toEpochMillisTimestamp(),
            to.toEpochMillisTimestamp()
        ).map { row -> ddClockNaturalKey(row.timeId, row.timestamp, row.direction) }

    override suspend fun adoptDdRecords(records: List<Clock>): Result<Unit, DataError.Local> {
        try {
            for (record in records) {
                val ts = record.timestamp.toEpochMillisTimestamp()
                // A local row counts as the same record when its time id and millisecond timestamp
                // match.
                val existing = clockDao.getByNaturalKey(record.timeId, ts)
                if (existing == null) {
                    // With no local match, the remote record is inserted as is.
                    clockDao.bareInsertOnConflictIgnore(record.toClockEntity())
                } else {
                    // A remote record without a server id leaves the local row's ids untouched.
                    record.serverId?.let { serverId ->
                        clockDao.adoptCanonicalId(
                            record.timeId,
                            ts,
                            serverId,
                            record.clockRawInboxId
                        )
                    }
                    // Only rows already synced take server state; unsynced local rows keep their
                    // own direction and edit fields.
                    if (existing.isSynced) {
                        val remoteDir = record.direction.toEntity()
                        // Only overwrite the direction when the key state actually differs
                        if (clockKeyState(existing.direction) != clockKeyState(remoteDir)) {
                            clockDao.updateSyncedStateFromServer(
                                record.timeId,
                                ts,
                                remoteDir,
                                record.originalDirection,
                                record.stateChangedAt
                            )
                        } else {
                            // When the key states match, only originalDirection and stateChangedAt
                            // are copied, and the stored direction is left as is.
                            clockDao.updateSyncedEditFieldsFromServer(
                                record.timeId,
                                ts,
                                record.originalDirection,
                                record.stateChangedAt
                            )
                        }
                    }
                }
            }
            return Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            return Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun adoptCanonicalIds(records: List<Clock>): Result<Unit, DataError.Local> {
        try {
            for (record in records) {
                // Records lacking a server id are skipped entirely and are neither adopted nor
                // inserted.
                val canonicalServerId = record.serverId ?: continue
                val adopted = clockDao.adoptCanonicalId(
                    record.timeId,
                    record.timestamp.toEpochMillisTimestamp(),
                    canonicalServerId,
                    record.clockRawInboxId
                )
                // A zero update count means no local row had this time id and timestamp, so the
                // record is inserted instead.
                if (adopted == 0) {
                    clockDao.bareInsertOnConflictIgnore(record.toClockEntity())
                }
            }
            return Result.Success(Unit)
        } catch (e: SQLiteFullException) {
            return Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun replaceEmployeeRecordsInRange(
        employeeId: String,
        from: ZonedDateTime,
        to: ZonedDateTime,
        records: List<Clock>
    ): Result<Unit, DataError.Local> {
        return try {
            // Deletion runs first so that adoptCanonicalIds re-inserts the server's records for
            // the range. The two steps share no transaction here, and the adoption result,
            // including its own DISK_FULL, is returned directly.
            clockDao.deleteSyncedEmployeeRecordsInRange(
                employeeId,
                from.toEpochMillisTimestamp(),
                to.toEpochMillisTimestamp()
            )
            adoptCanonicalIds(records)
        } catch (e: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun getEmployeeUnsynchronizedClockCount(employeeId: String): Int =
        clockDao.getEmployeeUnsynchronizedClockCount(employeeId)

    override suspend fun applyDataRetentionPolicy(days: Int) {
        // The cutoff is now minus the given number of days in epoch millis; with days = 30, rows
        // older than 30 days before this call are targeted.
        val cutoff = Instant.now()
            .minus(Duration.ofDays(days.toLong()))
            .toEpochMilli()
        // Failures are logged and swallowed, so callers get no signal that records were kept.
        try {
            Timber.d("Deleting old clock records before $cutoff")
            clockDao.applyDataRetentionPolicy(cutoff)
        } catch (e: Exception) {
            Timber.e("Failed to delete old clock records before $cutoff")
        }
    }
}
