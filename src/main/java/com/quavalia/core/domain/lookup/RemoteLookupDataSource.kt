package com.quavalia.core.domain.lookup

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

/**
 * Remote source for lookup data.
 */
interface RemoteLookupDataSource {
    /**
     * Catalogue of known lookup categories.
     */
    suspend fun fetchLookupCategoryDefinitions(): Result<LookupCategoryDefinitions, DataError.Network>

    /** All lookups in [category]. */
    suspend fun fetchLookupsForCategory(category: LookupCategory): Result<List<Lookup>, DataError.Network>
}
