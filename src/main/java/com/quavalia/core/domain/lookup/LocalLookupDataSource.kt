/*
 * Declares local storage for lookups. Reads return Flows, or for getByCode a direct nullable
 * Lookup. Writes are suspend calls. The upserts and the bulk replace report failure as a Result
 * carrying a local DataError, while the deletes return nothing.
 */
package com.quavalia.core.domain.lookup

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.flow.Flow

interface LocalLookupDataSource {
    fun getAllByCategory(category: LookupCategory): Flow<List<Lookup>>
    fun getByCode(category: LookupCategory, code: String): Lookup?
    fun getFirstNonZeroLookup(category: LookupCategory): Flow<Lookup?>
    suspend fun upsertLookup(lookup: Lookup): Result<Unit, DataError.Local>
    suspend fun upsertLookups(lookups: List<Lookup>): Result<Unit, DataError.Local>
    /**
     * Takes lookups grouped by category in one map, so several categories are written through a
     * single call.
     */
    suspend fun replaceLookupsByCategory(
        lookupsByCategory: Map<LookupCategory, List<Lookup>>
    ): Result<Unit, DataError.Local>
    suspend fun deleteLookup(category: LookupCategory, code: String)
    suspend fun deleteAllByCategory(category: LookupCategory)
    suspend fun deleteAll()
}
