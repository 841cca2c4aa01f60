/*
 * Keeps lookup values and their category descriptions in local storage, refreshed from a remote
 * source, while all reads come from local storage. syncLookupDefinitions fetches one definitions
 * object and stores its three descriptions as string settings through the setting repository.
 * syncLookups fetches each of the three categories in turn and upserts its entries locally. Both
 * sync methods switch to the IO dispatcher and return the remote error as it is. syncLookups stops
 * at the first failing category, so categories already processed stay stored.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.lookup.LocalLookupDataSource
import com.quavalia.core.domain.lookup.Lookup
import com.quavalia.core.domain.lookup.LookupCategory
import com.quavalia.core.domain.lookup.LookupRepository
import com.quavalia.core.domain.lookup.RemoteLookupDataSource
import com.quavalia.core.domain.lookup.emptyLookup
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import timber.log.Timber

class OfflineFirstLookupRepository(
    private val localLookupDataSource: LocalLookupDataSource,
    private val remoteDataSource: RemoteLookupDataSource,
    private val settingRepository: SettingRepository
) : LookupRepository {
    override fun getAllByCategory(category: LookupCategory): Flow<List<Lookup>> {
        return localLookupDataSource.getAllByCategory(category)
    }

    /**
     * A null from the local source is replaced by emptyLookup(category), so collectors always
     * receive a Lookup value even when the category has no matching entry.
     */
    override fun getFirstNonZeroLookup(category: LookupCategory): Flow<Lookup> {
        return localLookupDataSource
            .getFirstNonZeroLookup(category)
            .map { lookup -> lookup ?: emptyLookup(category) }
    }

    /**
     * Neither suspending nor a Flow: the local data is read once, and null comes back when the
     * category has no lookup with that code.
     */
    override fun getByCode(category: LookupCategory, code: String): Lookup? {
        return localLookupDataSource.getByCode(category, code)
    }

    override suspend fun syncLookupDefinitions(): Result<Unit, DataError> {
        return withContext(Dispatchers.IO) {

            val response = remoteDataSource.fetchLookupCategoryDefinitions()

            // On Error no setting is written. On Success the three descriptions are stored one
            // after another as String settings, each under its own SettingId.
            when (response) {
                is Result.Error -> {
                    Timber.w("Failed to fetch lookup definitions: ${response.error.name}")
                    response
                }
                is Result.Success -> {
                    val dto = response.data
                    Timber.d("Fetched lookup definitions")

                    val setting1 = Setting(
                        key = SettingId.Lookup1Description,
                        value = dto.lookup1Description,
                        type = SettingType.String
                    )
                    settingRepository.upsertSetting(setting1)

                    val setting2 = Setting(
                        key = SettingId.Lookup2Description,
                        value = dto.lookup2Description,
                        type = SettingType.String
                    )
                    settingRepository.upsertSetting(setting2)

                    val setting3 = Setting(
                        key = SettingId.Lookup3Description,
                        value = dto.lookup3Description,
                        type = SettingType.String
                    )
                    settingRepository.upsertSetting(setting3)

                    Result.Success(Unit)
                }
            }
        }
    }

    override suspend fun syncLookups(): Result<Unit, DataError> {
        return withContext(Dispatchers.IO) {
            // ForEach: if any one fails return
            val categories = listOf(
                LookupCategory.Lookup1,
                LookupCategory.Lookup2,
                LookupCategory.Lookup3
            )

            // Categories are fetched one at a time in list order. For example, if Lookup2 fails,
            // Lookup1's entries have already been upserted and Lookup3 is never requested.
            categories.forEach { category ->
                val response = remoteDataSource.fetchLookupsForCategory(category)

                when (response) {
                    is Result.Error -> {
                        Timber.w("Failed to fetch lookups for category $category: ${response.error.name}")
                        // The labelled return leaves withContext, not just the forEach lambda, so
                        // this error becomes the method's result.
                        return@withContext response
                    }
                    is Result.Success -> {
                        val dtos = response.data
                        Timber.d("Fetched lookups for category $category")
                        localLookupDataSource.upsertLookups(dtos)
                    }
                }
            }

            // Reached only after all three categories have been fetched and upserted.
            Result.Success(Unit)
        }
    }
}
