package com.quavalia.core.database.employee_clock

import androidx.room.withTransaction
import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.toEpochMillisTimestamp
import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.fromClockMode
import com.quavalia.core.domain.employee_clock.EmployeeClock
import com.quavalia.core.domain.employee_clock.LocalEmployeeClockDataSource
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import timber.log.Timber

/**
 * Room-backed source: queries filtered by employee IDs run once per chunk of IDs, and the chunk
 * results are merged and sorted in memory.
 */
class RoomLocalEmployeeClockDataSource(
    private val database: RemoteClockingDatabase,
    private val employeeClockDao: EmployeeClockDao,
) : LocalEmployeeClockDataSource {

    companion object {
        // SQLite has a maximum parameter limit of 999
        // Use 900 as safe chunk size
        private const val EMPLOYEE_CHUNK_SIZE = 900
    }

    override fun getClocksInRange(
        from: ZonedDateTime,
        to: ZonedDateTime,
    ): Flow<List<EmployeeClock>> = employeeClockDao
        .getClocksInRange(from.toEpochMillisTimestamp(), to.toEpochMillisTimestamp())
        .map { list -> list.map(EmployeeClockEntity::fromEntity) }

    override fun getFilteredClocksAsFlow(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): Flow<List<EmployeeClock>> {
        // No IDs or no modes can match nothing, so this gives one empty emission without running
        // any query.
        if (employeeIds.isEmpty() || modes.isEmpty()) {
            return flowOf(emptyList())
        }

        // Chunk employee IDs to stay within SQLite limits
        val chunks = employeeIds.chunked(EMPLOYEE_CHUNK_SIZE)
        // Each query also binds from, to and every mode besides its chunk of IDs, so a chunk stays
        // under 999 parameters. For example, 2000 IDs run as chunks of 900, 900 and 200.
        val fromParam = from.toEpochMillisTimestamp()
        val toParam = to.toEpochMillisTimestamp()
        val modesParam = modes.map { it.fromClockMode() }

        // Create a flow for each chunk from the Room Flow source
        val flows = chunks.map { chunk ->
            employeeClockDao.getFilteredClocksAsFlow(fromParam, toParam, chunk, modesParam)
        }

        // Combine all chunks into a single sorted list
        val arr = flows.toTypedArray()
        // combine emits only after every chunk flow has emitted once, then re-emits whenever any
        // chunk's query emits again; the sort runs across all chunks because each chunk's rows are
        // separate.
        return combine(*arr) { results ->
            results.toList().flatten()
                .sortedByDescending { it.timestamp }
                .map(EmployeeClockEntity::fromEntity)
        }
    }

    override suspend fun getFilteredClocks(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>,
        modes: List<ClockMode>,
    ): List<EmployeeClock> {
        if (employeeIds.isEmpty() || modes.isEmpty()) {
            return emptyList()
        }

        // Chunk employee IDs to stay within SQLite limits
        val chunks = employeeIds.chunked(EMPLOYEE_CHUNK_SIZE)
        val fromParam = from.toEpochMillisTimestamp()
        val toParam = to.toEpochMillisTimestamp()
        val modesParam = modes.map { it.fromClockMode() }

        // Execute all queries in a single transaction
        val results = mutableListOf<EmployeeClock>()
        // Reading every chunk inside one transaction gives all chunks the same view of the table.
        database.withTransaction {
            chunks.forEach { chunk ->
                val chunkResults = employeeClockDao.getFilteredClocks(
                    from = fromParam,
                    to = toParam,
                    employeeIds = chunk,
                    modes = modesParam,
                )
                // Rows are appended chunk by chunk, so they are in time order only after the final
                // sort.
                results.addAll(chunkResults.map(EmployeeClockEntity::fromEntity))
            }
        }

        // Sort results by timestamp DESC
        return results.sortedByDescending { it.timestamp }
    }

    override suspend fun getClocksForExport(
        from: ZonedDateTime,
        to: ZonedDateTime,
        employeeIds: List<String>?,
        modes: List<ClockMode>,
        onlyUnsynchronized: Boolean,
    ): List<EmployeeClock> {
        // This check comes before the employeeIds check, so empty modes give an empty list even
        // when all employees are requested.
        if (modes.isEmpty()) {
            Timber.w("[Export] getClocksForExport: modes is empty, returning empty list")
            return emptyList()
        }

        val fromTimestamp = from.toEpochMillisTimestamp()
        val toTimestamp = to.toEpochMillisTimestamp()
        val clockModes = modes.map { it.fromClockMode() }
        // The DAO takes this flag as an integer: 1 when onlyUnsynchronized is true, 0 otherwise.
        val isSyncedValue = if (onlyUnsynchronized) 1 else 0

        // Only the size of the ID list is logged, never the IDs themselves.
        Timber.d(
            "[Export] getClocksForExport: from=%d, to=%d, modes=%s, onlyUnsynced=%d, employeeIds=%s",
            fromTimestamp,
            toTimestamp,
            clockModes,
            isSyncedValue,
            employeeIds?.let { "List(size=${it.size})" } ?: "null",
        )

        // When employeeIds is null, get all employees
        // When employeeIds is provided and non-empty, filter by employee IDs
        // When employeeIds is provided but empty, return empty list (no employees selected)
        
        // If employeeIds is null, we want all employees
        if (employeeIds == null) {
            val allResults = employeeClockDao.getClocksForExport(
                from = fromTimestamp,
                to = toTimestamp,
                modes = clockModes,
                onlyUnsynced = isSyncedValue,
            )
            Timber.d("[Export] getClocksForExport (no employee filter) returned %d rows", allResults.size)
            // Returned in the order the query yields, with no sort here, unlike the chunked
            // branch, which sorts oldest first.
            return allResults.map(EmployeeClockEntity::fromEntity)
        }

        // If employeeIds is provided but empty, return empty list
        if (employeeIds.isEmpty()) {
            Timber.w("[Export] getClocksForExport: employeeIds is empty, returning empty list")
            return emptyList()
        }

        // Chunk employee IDs to stay within SQLite limits
        val chunks = employeeIds.chunked(EMPLOYEE_CHUNK_SIZE)

        // Execute all queries in a single transaction
        val results = mutableListOf<EmployeeClock>()
        database.withTransaction {
            chunks.forEach { chunk ->
                val chunkResults = employeeClockDao.getFilteredClocksForExport(
                    from = fromTimestamp,
                    to = toTimestamp,
                    employeeIds = chunk,
                    modes = clockModes,
                    onlyUnsynced = isSyncedValue,
                )
                results.addAll(chunkResults.map(EmployeeClockEntity::fromEntity))
            }
        }

        Timber.d(
            "[Export] getClocksForExport (employee filter, %d chunks) returned %d rows",
            chunks.size,
            results.size,
        )

        // Sort results by timestamp ASC
        return results.sortedBy { it.timestamp }
    }
}
