/*
 * Reads clock rows joined to their employee and two lookup descriptions, and returns each joined
 * row as an EmployeeClockEntity whose property names match the SELECT aliases. Every query shares
 * the same column list and joins. They differ in which filters apply, whether the result is a
 * Room-observed Flow or a one-shot suspend call, and the sort order: newest first for the viewing
 * queries, oldest first for the export queries. The INNER JOIN drops any clock whose employeeId
 * has no employee row. The LEFT JOINs keep clocks with unmatched lookup codes and report their
 * description as 'Unknown'.
 */
package com.quavalia.core.database.employee_clock

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation and binds each Kotlin parameter to the :placeholder of the
 * same name; a list parameter expands into one placeholder per element inside IN (...).
 */
@Dao
interface EmployeeClockDao {
    /**
     * Both range ends are inclusive. An empty id or mode list matches nothing. Room re-runs this
     * Flow whenever the clock, employee or lookup table changes.
     */
    @Query("""
        SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity
        FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id
        LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1
        LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2
        WHERE e.id IN (:employeeIds) AND c.timestamp >= :from AND c.timestamp <= :to
        AND c.mode IN (:modes)
        ORDER BY c.timestamp DESC
    """)
    /**
     * Lookups match on both code and category, so lookup1 resolves only against category 1 rows
     * and lookup2 only against category 2 rows. A code with more than one row in a category
     * returns the clock once per matching row. Rows with equal timestamps come back in no order
     * that the query fixes.
     */
    fun getFilteredClocksAsFlow(
        from: Long,
        to: Long,
        employeeIds: List<String>,
        modes: List<Int>
    ): Flow<List<EmployeeClockEntity>>

    /**
     * One-shot counterpart of getFilteredClocksAsFlow, with the identical query, for callers that
     * need a single snapshot inside a coroutine rather than ongoing updates.
     */
    @Query("""
        SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity
        FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id
        LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1
        LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2
        WHERE e.id IN (:employeeIds) AND c.timestamp >= :from AND c.timestamp <= :to
        AND c.mode IN (:modes)
        ORDER BY c.timestamp DESC
    """)
    suspend fun getFilteredClocks(
        from: Long,
        to: Long,
        employeeIds: List<String>,
        modes: List<Int>
    ): List<EmployeeClockEntity>

    /**
     * Export query across all employees, sorted by ascending timestamp. onlyUnsynced acts as a
     * flag: 0 returns every matching row, and any other value, such as 1, keeps only rows whose
     * isSynced is 0. The mode list still applies, so an empty list returns nothing.
     */
    @Query("""
        SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity
        FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id
        LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1
        LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2
        WHERE c.timestamp >= :from AND c.timestamp <= :to
        AND c.mode IN (:modes)
        AND (:onlyUnsynced = 0 OR c.isSynced = 0)
        ORDER BY c.timestamp ASC
    """)
    suspend fun getClocksForExport(
        from: Long, 
        to: Long, 
        modes: List<Int>, 
        onlyUnsynced: Int
    ): List<EmployeeClockEntity>

    /**
     * Same as getClocksForExport, plus a filter on employee id.
     */
    @Query("""
        SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity
        FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id
        LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1
        LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2
        WHERE e.id IN (:employeeIds) AND c.timestamp >= :from AND c.timestamp <= :to
        AND c.mode IN (:modes)
        AND (:onlyUnsynced = 0 OR c.isSynced = 0)
        ORDER BY c.timestamp ASC
    """)
    /**
     * Unlike getClocksForExport, an empty employeeIds list here returns no rows rather than every
     * employee's rows.
     */
    suspend fun getFilteredClocksForExport(
        from: Long, 
        to: Long, 
        employeeIds: List<String>,
        modes: List<Int>,
        onlyUnsynced: Int
    ): List<EmployeeClockEntity>

    /**
     * Applies no employee or mode filter: it returns every joined clock from from to to inclusive,
     * newest first, and Room re-emits it whenever the clock, employee or lookup table changes.
     */
    @Query("""
        SELECT e.id AS employeeId, e.employeeNumber AS employeeNumber, e.timeId AS employeeTimeId, e.firstName AS employeeFirstName, e.lastName AS employeeLastName, c.id AS id, c.isLocal AS isLocal, c.isSynced AS isSynced, c.timestamp AS timestamp, c.mode AS mode, c.direction AS direction, c.originalDirection AS originalDirection, c.editRefusalReason AS editRefusalReason, c.lookup1 AS lookup1Code, COALESCE(l1.description, 'Unknown') AS lookup1Description, c.lookup2 AS lookup2Code, COALESCE(l2.description, 'Unknown') AS lookup2Description, c.quantity AS quantity
        FROM clock AS c INNER JOIN employee AS e ON c.employeeId = e.id
        LEFT JOIN lookup AS l1 ON c.lookup1 = l1.code AND l1.category = 1
        LEFT JOIN lookup AS l2 ON c.lookup2 = l2.code AND l2.category = 2
        WHERE c.timestamp >= :from AND c.timestamp <= :to
        ORDER BY c.timestamp DESC
    """)
    fun getClocksInRange(from: Long, to: Long): Flow<List<EmployeeClockEntity>>
}
