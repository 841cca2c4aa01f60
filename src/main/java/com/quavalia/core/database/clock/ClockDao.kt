package com.quavalia.core.database.clock

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert

import kotlinx.coroutines.flow.Flow

@Dao
interface ClockDao {
    @Upsert(entity = ClockEntity::class)
    suspend fun upsertClock(clock: ClockEntity): Long

    /** Inserts the row, ignoring it when it conflicts with an existing one. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun bareInsertOnConflictIgnore(clock: ClockEntity)

    /**
     * Each conflicting row is skipped on its own; the rest of the batch is still inserted.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun bareInsertBatch(clocks: List<ClockEntity>)

    /**
     * Returns null when the employee has no clock rows.
     */
    @Query("SELECT * FROM clock WHERE employeeId = :employeeId ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastClockRecord(employeeId: String): ClockEntity?

    @Query("SELECT * FROM clock WHERE employeeId = :employeeId AND mode = 0 ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastAttendanceRecord(employeeId: String): ClockEntity?

    @Query("SELECT * FROM clock where isSynced=0 AND employeeId = :employeeId ORDER BY timestamp DESC LIMIT :limit")
    suspend fun getUnsynchronizedClocks(employeeId: String, limit: Int): List<ClockEntity>

    @Query("SELECT count(*) FROM clock where isSynced=0")
    suspend fun getUnsynchronizedClockCount(): Int

    @Query("SELECT count(*) FROM clock")
    fun getCountAsFlow(): Flow<Int>

    @Query("SELECT count(*) FROM clock where isSynced=0")
    fun getUnsynchronizedCountAsFlow(): Flow<Int>

    /** Removes synced clock rows older than [before]. */
    @Query("DELETE from clock WHERE isSynced = 1 AND timestamp < :before")
    suspend fun applyDataRetentionPolicy(before: Long)

    /**
     * Also clears isLocal, so the row then counts as server-known.
     */
    @Query("update clock SET isSynced=1, isLocal=0, serverId=:serverId WHERE id = :id")
    suspend fun markSynced(id: Long, serverId: String)

    /**
     * Marks the row with the given `(timeId, timestamp)` as synced under the
     * server's [serverId] and [clockRawInboxId]. Returns the number of rows updated.
     */
    @Query(
        """
        UPDATE clock SET serverId = :serverId,
                       clockRawInboxId = :clockRawInboxId,
                       isSynced = 1,
                       isLocal = 0
        WHERE timeId = :timeId AND timestamp = :timestamp
        """
    )
    /**
     * Needs an exact timestamp match, unlike the 60-second window used for server state updates.
     */
    suspend fun adoptCanonicalId(timeId: String, timestamp: Long, serverId: String, clockRawInboxId: String): Int

    @Query("select * from clock where id = :clockId")
    suspend fun getById(clockId: Long): ClockEntity?

    @Query("select * from clock where timeId = :timeId and timestamp = :timestamp limit 1")
    suspend fun getByNaturalKey(timeId: String, timestamp: Long): ClockEntity?

    @Query(
        "select id, timeId, timestamp, originalDirection, stateChangedAt from clock " +
            "where employeeId = :employeeId and timestamp between :from and :to",
    )
    /**
     * Both bounds are inclusive because of BETWEEN.
     */
    suspend fun getEmployeeNaturalKeyRowsInRange(
        employeeId: String,
        from: Long,
        to: Long,
    ): List<ClockNaturalKeyRow>

    /** All distinct employeeIds that have at least one unsynced clock row. */
    @Query("SELECT DISTINCT employeeId FROM clock WHERE isSynced = 0")
    suspend fun getEmployeeIdsWithUnsyncedClocks(): List<String>

    @Query("SELECT count(*) FROM clock WHERE employeeId = :employeeId AND isSynced = 0")
    suspend fun getEmployeeUnsynchronizedClockCount(employeeId: String): Int

    /**
     * For mode 0, each row adds the minutes from lookup2 to lookup1 on the clocking's local date.
     * For example, lookup1 "17:30" and lookup2 "08:00" add 570. Other modes add quantity. The
     * lookups must be "HH:MM", or JULIANDAY yields null and the row drops out. The result is null
     * when no rows match.
     */
    @Query(
        """
        SELECT
            SUM(
            CASE WHEN mode = 0
                THEN (JULIANDAY(date(timestamp/1000, 'unixepoch', 'localtime')||' '||`lookup1`||':00') - JULIANDAY(date(timestamp/1000, 'unixepoch', 'localtime')||' '||`lookup2`||':00')) * 24 * 60
                ELSE quantity
            END
            )
        FROM clock
            WHERE mode = :mode AND isLocal IN (:isLocalValues) AND employeeId = :employeeId AND timestamp >= :since
        """
    )
    suspend fun getPickerTotalSince(
        mode: Int,
        employeeId: String,
        since: Long,
        isLocalValues: List<Boolean>,
    ): Double?

    @Query(
        """
        SELECT
            SUM(
            CASE WHEN mode = 0
                THEN (JULIANDAY(date(timestamp/1000, 'unixepoch', 'localtime')||' '||`lookup1`||':00') - JULIANDAY(date(timestamp/1000, 'unixepoch', 'localtime')||' '||`lookup2`||':00')) * 24 * 60
                ELSE quantity
            END
            )
        FROM clock
            WHERE mode = :mode AND isLocal IN (:isLocalValues) AND timestamp >= :since
        """
    )
    /**
     * Same sum as getPickerTotalSince but across all employees, emitted again whenever the clock
     * table changes.
     */
    fun getTeamTotalSince(mode: Int, since: Long, isLocalValues: List<Boolean>): Flow<Double?>

    /**
     * Applies a server-side state change to an already-synced clock row.
     * The caller chooses the [originalDirection] to store.
     */
    @Query(
        "update clock set direction = :direction, " +
            "originalDirection = :originalDirection, " +
            "stateChangedAt = :stateChangedAt, " +
            "isSynced = 1, isLocal = 0 " +
            "where timeId = :timeId and isSynced = 1 and abs(timestamp - :timestamp) < 60000",
    )
    /**
     * Matches only synced rows of the timeId whose timestamp lies strictly within 60 seconds
     * either side, so it can update several rows. A result of 0 means no synced row matched.
     */
    suspend fun updateSyncedStateFromServer(
        timeId: String,
        timestamp: Long,
        direction: String,
        originalDirection: String?,
        stateChangedAt: Long?,
    ): Int

    @Query(
        "select serverId from clock " +
            "where employeeId = :employeeId and serverId is not null and timestamp between :from and :to",
    )
    /**
     * Includes unsynced rows that already carry a serverId.
     */
    suspend fun getEmployeeServerIdsInRange(employeeId: String, from: Long, to: Long): List<String>

    @Query(
        "select serverId from clock " +
            "where isSynced = 1 and serverId is not null and timestamp between :from and :to",
    )
    /**
     * Only synced rows; the range is inclusive at both ends.
     */
    suspend fun getServerIdsInRange(from: Long, to: Long): List<String>

    /** Deletes the synced rows of one employee within the given time range. */
    @Query(
        "delete from clock where isSynced = 1 " +
            "and employeeId = :employeeId " +
            "and timestamp between :from and :to",
    )
    /**
     * Range is inclusive; unsynced rows of the employee are kept.
     */
    suspend fun deleteSyncedEmployeeRecordsInRange(employeeId: String, from: Long, to: Long)

    /** Stores the server's refusal of an edit on a local clock row. */
    @Query(
        "update clock set direction = :direction, " +
            "originalDirection = :originalDirection, " +
            "stateChangedAt = :stateChangedAt, " +
            "editRefusalReason = :reason " +
            "where id = :id",
    )
    /**
     * Leaves isSynced and isLocal untouched.
     */
    suspend fun applyRefusal(
        id: Long,
        direction: String,
        originalDirection: String?,
        stateChangedAt: Long?,
        reason: String,
    )

    /** Changes the direction of a row, keeping the first direction it had before any change. */
    @Query(
        "update clock set originalDirection = coalesce(originalDirection, direction), " +
            "direction = :direction, " +
            "stateChangedAt = :changedAt, " +
            "isSynced = 0 " +
            "where id = :id",
    )
    /**
     * The coalesce keeps the first direction across repeated changes. Resetting isSynced to 0
     * queues the row to be sent again.
     */
    suspend fun changeState(id: Long, direction: String, changedAt: Long)

    /**
     * Clears refusal reasons on every row.
     */
    @Query("update clock set editRefusalReason = null where editRefusalReason is not null")
    suspend fun clearEditRefusalReasons()

    /**
     * Sets the edit metadata of a synced row matched by its natural
     * `(timeId, timestamp)` key to the server-reported values.
     */
    @Query(
        "update clock set " +
            "originalDirection = :originalDirection, " +
            "stateChangedAt = :stateChangedAt, " +
            "isSynced = 1, isLocal = 0 " +
            "where timeId = :timeId and isSynced = 1 and abs(timestamp - :timestamp) < 60000",
    )
    /**
     * Uses the same 60-second match as updateSyncedStateFromServer but leaves direction unchanged.
     * Returns the count of rows updated.
     */
    suspend fun updateSyncedEditFieldsFromServer(
        timeId: String,
        timestamp: Long,
        originalDirection: String?,
        stateChangedAt: Long?,
    ): Int

    /**
     * Synced rows keep the old employeeId.
     */
    @Query("update clock set employeeId = :newId where employeeId = :oldId and isSynced = 0")
    suspend fun reassignUnsyncedEmployeeId(oldId: String, newId: String)
}
