/*
 * Serves lookup data from the local data source and refreshes it from the remote one. Reads are
 * passed straight to the local source, except the first-non-zero query, which is wrapped so that a
 * missing row reaches collectors as an empty lookup of that category. syncLookupDefinitions copies
 * the three category descriptions from the remote source into settings. syncLookups fetches the
 * lookups for all three categories, then hands them to the local source in one replace call,
 * raising a busy flag while it runs.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

import timber.log.Timber

class LookupRepositoryImpl(
    private val localLookupDataSource: LocalLookupDataSource,
    private val remoteDataSource: RemoteLookupDataSource,
    private val settingRepository: SettingRepository
) : LookupRepository {

    /**
     * Backs lookupsSyncInProgress, so observers see true only while syncLookups is running; the
     * finally block resets it, so an error, early return or cancellation cannot leave it at true.
     */
    private val mLookupsSyncInProgress = MutableStateFlow(false)

    override fun getAllByCategory(category: LookupCategory): Flow<List<Lookup>> {
        return localLookupDataSource.getAllByCategory(category)
    }

    override fun getFirstNonZeroLookup(category: LookupCategory): Flow<Lookup> {
        // The local query emits null when no row matches; NonZeroLookupFlow turns each null into
        // emptyLookup(category), so collectors always receive a non-null Lookup.
        return NonZeroLookupFlow(localLookupDataSource.getFirstNonZeroLookup(category), category)
    }

    override fun getByCode(category: LookupCategory, code: String): Lookup? {
        return localLookupDataSource.getByCode(category, code)
    }

    override fun lookupsSyncInProgress(): Flow<Boolean> {
        return mLookupsSyncInProgress
    }

    override suspend fun syncLookupDefinitions(): Result<Unit, DataError> {
        return withContext(Dispatchers.IO) {
            // If the fetch fails, the error is returned before any setting is written, so the
            // stored descriptions keep their previous values.
            when (val result = remoteDataSource.fetchLookupCategoryDefinitions()) {
                is Result.Error -> {
                    Timber.w("Failed to fetch lookup definitions: ${result.error.name}")
                    return@withContext result
                }
                is Result.Success -> {
                    Timber.d("Fetched lookup definitions")
                    val lookupCats = result.data
                    // Each category's description is stored as a String setting under its own
                    // SettingId, and the three upserts run one after another.
                    val lookup1Setting =
                        Setting(
                            id = SettingId.Lookup1Description,
                            value = lookupCats.lookup1Description,
                            type = SettingType.String
                        )
                    settingRepository.upsertSetting(lookup1Setting)

                    val lookup2Setting =
                        Setting(
                            id = SettingId.Lookup2Description,
                            value = lookupCats.lookup2Description,
                            type = SettingType.String
                        )
                    settingRepository.upsertSetting(lookup2Setting)

                    val lookup3Setting =
                        Setting(
                            id = SettingId.Lookup3Description,
                            value = lookupCats.lookup3Description,
                            type = SettingType.String
                        )
                    settingRepository.upsertSetting(lookup3Setting)
                }
            }
            // Only the Success branch reaches this line, because the Error branch returns early.
            Result.Success(Unit)
        }
    }

    override suspend fun syncLookups(): Result<Unit, DataError> {
        return withContext(Dispatchers.IO) {
            try {
                mLookupsSyncInProgress.value = true
                val lookupsByCategory = mutableMapOf<LookupCategory, List<Lookup>>()
                // Categories are fetched one at a time in this order. The first failure returns
                // that error at once, so later categories are not requested and nothing is passed
                // to the local source.
                listOf(
                    LookupCategory.Lookup1,
                    LookupCategory.Lookup2,
                    LookupCategory.Lookup3
                ).forEach { cat ->
                    when (val result = remoteDataSource.fetchLookupsForCategory(cat)) {
                        is Result.Error -> {
                            Timber.w("Failed to fetch lookups for category $cat: ${result.error.name}")
                            return@withContext result
                        }
                        is Result.Success -> {
                            Timber.d("Fetched lookups for category $cat")
                            lookupsByCategory[cat] = result.data
                        }
                    }
                }
                // Runs only after all three fetches succeed, so the local source receives every
                // category together in one call. A write error is returned unchanged, and a
                // success is reduced to Unit.
                when (val write = localLookupDataSource.replaceLookupsByCategory(lookupsByCategory)) {
                    is Result.Error -> write
                    is Result.Success -> Result.Success(Unit)
                }
            } finally {
                mLookupsSyncInProgress.value = false
            }
        }
    }
}
