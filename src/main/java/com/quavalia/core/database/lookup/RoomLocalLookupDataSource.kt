/*
 * Converts between domain Lookup objects and Room entities, exposing reads as Flows or single-row
 * queries and writes as suspend calls on the DAO. Reads convert each entity with fromEntity, and
 * writes convert with toEntity before reaching the DAO. Upserts and category replacement catch
 * only SQLiteFullException and return DISK_FULL. The delete methods return nothing and let any
 * exception propagate.
 */
package com.quavalia.core.database.lookup

import android.database.sqlite.SQLiteFullException

import androidx.room.withTransaction

import com.quavalia.core.database.RemoteClockingDatabase
import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed local data source for lookups.
 */
internal class RoomLocalLookupDataSource(
    private val database: RemoteClockingDatabase,
    private val dao: LookupDao,
) : LocalLookupDataSource {

    override fun getAllByCategory(category: LookupCategory): Flow<List<Lookup>> {
        // Each list the DAO emits is converted element by element into domain lookups.
        return dao.getAllForCategory(category.toEntity())
            .map { lookups -> lookups.map(LookupEntity::fromEntity) }
    }

    override fun getFirstNonZeroLookup(category: LookupCategory): Flow<Lookup?> {
        return dao.getFirstNonZeroLookup(category.toEntity())
            .map { it?.fromEntity() }
    }

    /**
     * This is not a suspend call, so the query runs on the caller's thread; it returns null when
     * no row matches the category and code.
     */
    override fun getByCode(category: LookupCategory, code: String): Lookup? {
        return dao.getById(category.toEntity(), code)?.fromEntity()
    }

    override suspend fun upsertLookup(lookup: Lookup): Result<Unit, DataError.Local> {
        return try {
            // Only a full disk is mapped to an error result; any other exception propagates to the
            // caller.
            dao.upsertLookup(lookup.toEntity())
            Result.Success(Unit)
        } catch (_: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun upsertLookups(lookups: List<Lookup>): Result<Unit, DataError.Local> {
        return try {
            dao.upsertLookups(lookups.map(Lookup::toEntity))
            Result.Success(Unit)
        } catch (_: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }

    override suspend fun deleteLookup(category: LookupCategory, code: String) {
        dao.deleteLookup(category.toEntity(), code)
    }

    override suspend fun deleteAllByCategory(category: LookupCategory) {
        dao.deleteAllForCategory(category.toEntity())
    }

    override suspend fun deleteAll() {
        dao.deleteAll()
    }

    override suspend fun replaceLookupsByCategory(
        lookupsByCategory: Map<LookupCategory, List<Lookup>>,
    ): Result<Unit, DataError.Local> {
        return try {
            // A single transaction covers every category, so a failure on a later category also
            // rolls back the earlier deletes.
            database.withTransaction {
                // Categories absent from the map keep their rows.
                lookupsByCategory.forEach { (category, lookups) ->
                    dao.deleteAllForCategory(category.toEntity())
                    // An empty list leaves the category cleared.
                    if (lookups.isNotEmpty()) {
                        dao.upsertLookups(lookups.map(Lookup::toEntity))
                    }
                }
            }
            Result.Success(Unit)
        } catch (_: SQLiteFullException) {
            Result.Error(DataError.Local.DISK_FULL)
        }
    }
}
