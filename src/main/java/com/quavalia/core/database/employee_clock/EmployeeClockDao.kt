package com.quavalia.core.database.employee_clock

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface EmployeeClockDao {
    /**
     * Both range ends are inclusive. A null id or mode list drops that filter. Room re-runs this
     * Flow whenever the clocks table changes.
     */
    @Query("""
        SELECT * FROM clocks 
        WHERE timestamp >= :from AND timestamp <= :to 
        AND (:employeeIds IS NULL OR employeeNumber IN (:employeeIds))
        AND (:modes IS NULL OR mode IN (:modes))
        ORDER BY timestamp DESC
    """)
    fun getFilteredClocksAsFlow(
        from: Long,
        to: Long,
        employeeIds: List<String>?,
        modes: List<Int>?
    ): Flow<List<EmployeeClockEntity>>

    @Query("""
        SELECT * FROM clocks 
        WHERE timestamp >= :from AND timestamp <= :to 
        AND (:employeeIds IS NULL OR employeeNumber IN (:employeeIds))
        AND (:modes IS NULL OR mode IN (:modes))
        ORDER BY timestamp DESC
    """)
    suspend fun getFilteredClocks(
        from: Long,
        to: Long,
        employeeIds: List<String>?,
        modes: List<Int>?
    ): List<EmployeeClockEntity>

    /**
     * Export reads oldest first. Any nonzero onlyUnsynced keeps only rows with isSynced false,
     * while 0 also returns synced rows.
     */
    @Query("""
        SELECT * FROM clocks 
        WHERE timestamp >= :from AND timestamp <= :to 
        AND (:modes IS NULL OR mode IN (:modes))
        AND (:onlyUnsynced = 0 OR isSynced = 0)
        ORDER BY timestamp ASC
    """)
    suspend fun getClocksForExport(
        from: Long, 
        to: Long, 
        modes: List<Int>?, 
        onlyUnsynced: Int
    ): List<EmployeeClockEntity>

    /**
     * Same as getClocksForExport, plus an employeeNumber filter that a null list switches off.
     */
    @Query("""
        SELECT * FROM clocks 
        WHERE timestamp >= :from AND timestamp <= :to 
        AND (:employeeIds IS NULL OR employeeNumber IN (:employeeIds))
        AND (:modes IS NULL OR mode IN (:modes))
        AND (:onlyUnsynced = 0 OR isSynced = 0)
        ORDER BY timestamp ASC
    """)
    suspend fun getFilteredClocksForExport(
        from: Long, 
        to: Long, 
        employeeIds: List<String>?,
        modes: List<Int>?,
        onlyUnsynced: Int
    ): List<EmployeeClockEntity>

    @Query("SELECT * FROM clocks WHERE timestamp >= :from AND timestamp <= :to ORDER BY timestamp DESC")
    fun getClocksInRange(from: Long, to: Long): Flow<List<EmployeeClockEntity>>
}
