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

    @Query("SELECT * FROM clock WHERE employeeId = :employeeId AND direction IN ('in', 'out') ORDER BY timestamp DESC LIMIT 1")
    suspend fun getLastAttendanceRecord(employeeId: String): ClockEntity?

    @Query("SELECT * FROM clock WHERE employeeId = :employeeId AND isSynced = 0 ORDER BY timestamp ASC LIMIT :limit")
    suspend fun getUnsynchronizedClocks(employeeId: String, limit: Int): List<ClockEntity>

    @Query("SELECT count(*) FROM clock where isSynced=0")
    suspend fun getUnsynchronizedClockCount(): Int

    @Query("SELECT count(*) FROM clock")
    fun getCountAsFlow(): Flow<Int>

    @Query("SELECT count(*) FROM clock where isSynced=0")
    fun getUnsynchronizedCountAsFlow(): Flow<Int>

    /**
     * Removes rows older than [before] that carry a serverId, keeping each employee's latest row
     * and latest 'in'/'out' row.
     */
    @Query(
        """
        DELETE FROM clock
        WHERE timestamp < :before
        AND serverId IS NOT NULL
        AND NOT (timestamp = (SELECT MAX(timestamp) FROM clock AS c2 WHERE c2.employeeId = clock.employeeId))
        AND NOT (direction IN ('in', 'out') AND timestamp = (SELECT MAX(timestamp) FROM clock AS c3 WHERE c3.employeeId = clock.employeeId AND c3.direction IN ('in', 'out')))
    """
    )
    suspend fun applyDataRetentionPolicy(before: Long)

    /**
     * Leaves isLocal as it is.
     */
    @Query("UPDATE clock SET isSynced = 1, serverId = :serverId WHERE id = :id")
    suspend fun markSynced(id: Long, serverId: String)

    /**
     * Gives the row with the given `(timeId, timestamp)` the server's [serverId] and
     * [clockRawInboxId], leaving its sync flags as they are. Returns the number of rows updated.
     */
    @Query("UPDATE clock SET serverId = :serverId, clockRawInboxId = :clockRawInboxId WHERE timeId = :timeId AND timestamp = :timestamp")
    suspend fun adoptCanonicalId(timeId: String, timestamp: Long, serverId: String, clockRawInboxId: String?): Int

    @Query("SELECT * FROM clock WHERE id = :clockId LIMIT 1")
    suspend fun getById(clockId: Long): ClockEntity?

    @Query("select * from clock where timeId = :timeId and timestamp = :timestamp limit 1")
    suspend fun getByNaturalKey(timeId: String, timestamp: Long): ClockEntity?

    @Query(
        "SELECT timeId, timestamp, direction FROM clock " +
            "WHERE employeeId = :employeeId AND timestamp >= :from AND timestamp <= :to ORDER BY timestamp",
    )
    /**
     * Both bounds are inclusive.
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
     * Sums quantity over the employee's rows of [mode] since [since]. The result is null when no
     * rows match.
     */
    @Query("SELECT SUM(quantity) FROM clock WHERE employeeId = :employeeId AND mode = :mode AND isLocal IN (:isLocalValues) AND timestamp >= :since")
    suspend fun getPickerTotalSince(
        mode: Int,
        employeeId: String,
        since: Long,
        isLocalValues: List<Boolean>,
    ): Double?

    @Query("SELECT SUM(quantity) FROM clock WHERE mode = :mode AND isLocal IN (:isLocalValues) AND timestamp >= :since")
    /**
     * Same sum as getPickerTotalSince but across all employees, emitted again whenever the clock
     * table changes.
     */
    fun getTeamTotalSince(mode: Int, since: Long, isLocalValues: List<Boolean>): Flow<Double>

    /**
     * Applies a server-side state change to an already-synced clock row.
     * The caller chooses the [originalDirection] to store.
     */
    @Query(
        "UPDATE clock SET direction = :direction, " +
            "originalDirection = :originalDirection, " +
            "stateChangedAt = :stateChangedAt, " +
            "editRefusalReason = NULL " +
            "WHERE timeId = :timeId AND timestamp = :timestamp AND isSynced = 1",
    )
    /**
     * Matches only synced rows with exactly this timeId and timestamp. A result of 0 means no
     * synced row matched.
     */
    suspend fun updateSyncedStateFromServer(
        timeId: String,
        timestamp: Long,
        direction: String,
        originalDirection: String?,
        stateChangedAt: Long?,
    ): Int

    @Query(
        "SELECT serverId FROM clock " +
            "WHERE serverId NOT NULL AND employeeId = :employeeId AND timestamp >= :from AND timestamp <= :to ORDER BY timestamp",
    )
    /**
     * Includes unsynced rows that already carry a serverId.
     */
    suspend fun getEmployeeServerIdsInRange(employeeId: String, from: Long, to: Long): List<String>

    @Query("SELECT serverId FROM clock WHERE serverId NOT NULL AND timestamp >= :from AND timestamp <= :to")
    /**
     * The range is inclusive at both ends.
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
            "editRefusalReason = :reason, " +
            "isSynced = 1 " +
            "where id = :id",
    )
    /**
     * Sets isSynced, so a refused edit is not queued again; leaves isLocal untouched.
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
            "editRefusalReason = NULL, " +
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
        "UPDATE clock SET " +
            "originalDirection = :originalDirection, " +
            "stateChangedAt = :stateChangedAt " +
            "WHERE timeId = :timeId AND timestamp = :timestamp AND isSynced = 1",
    )
    /**
     * Uses the same exact match as updateSyncedStateFromServer but leaves direction unchanged.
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
