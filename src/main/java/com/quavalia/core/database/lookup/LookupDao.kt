package com.quavalia.core.database.lookup

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Every query here filters on the integer category; LookupCategory.toEntity in LookupMapper
 * supplies those numbers.
 */
@Dao
interface LookupDao {

    /**
     * Inserts, or updates the existing row when the id is already present.
     */
    @Upsert
    suspend fun upsertLookup(lookup: LookupEntity)

    @Upsert
    suspend fun upsertLookups(lookups: List<LookupEntity>)

    // Get all non-deleted lookups for a category, sorted by code
    // Excludes lookups where code contains only zeros (e.g., "000", "00", etc.)
    @Query("SELECT * FROM lookup WHERE category = :category AND deletedAt IS NULL AND code IS NOT NULL AND LENGTH(TRIM(code, '0')) > 0 ORDER BY code")
    fun getAllForCategory(category: Int): Flow<List<LookupEntity>>

    // Get the first non-zero, non-deleted lookup for a category
    @Query("SELECT * FROM lookup WHERE category = :category AND deletedAt IS NULL AND code IS NOT NULL AND LENGTH(TRIM(code, '0')) > 0 ORDER BY code LIMIT 1")
    fun getFirstNonZeroLookup(category: Int): Flow<LookupEntity?>

    // Get specific lookup by category and code
    @Query("SELECT * FROM lookup WHERE category = :category AND code = :code LIMIT 1")
    fun getById(category: Int, code: String): LookupEntity?

    @Query("DELETE FROM lookup WHERE category = :category AND code = :code")
    suspend fun deleteLookup(category: Int, code: String)

    /**
     * Removes rows outright, soft-deleted ones included; no deletedAt filter applies.
     */
    @Query("DELETE FROM lookup WHERE category = :category")
    suspend fun deleteAllForCategory(category: Int)

    // Delete all lookups
    @Query("DELETE FROM lookup")
    suspend fun deleteAll()
}
