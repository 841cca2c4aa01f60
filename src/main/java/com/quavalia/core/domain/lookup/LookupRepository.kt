/*
 * Declares domain-level lookup access with the same reads as the local source. It adds a Flow of
 * sync progress and suspend sync calls whose Result can carry any DataError, not only a local one.
 */
package com.quavalia.core.domain.lookup

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.flow.Flow

interface LookupRepository {
    fun getAllByCategory(category: LookupCategory): Flow<List<Lookup>>
    fun getByCode(category: LookupCategory, code: String): Lookup?
    fun getFirstNonZeroLookup(category: LookupCategory): Flow<Lookup?>
    fun lookupsSyncInProgress(): Flow<Boolean>
    suspend fun syncLookups(): Result<Unit, DataError>
    suspend fun syncLookupDefinitions(): Result<Unit, DataError>
}
