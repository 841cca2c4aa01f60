/*
 * Declares Room access to the settings table: upsert one setting or a list, read one by id or all
 * either once through suspend calls or as Flows tracking the table, and delete one id or every
 * row.
 */
package com.quavalia.core.database.setting

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

/**
 * Data Access Object for setting operations.
 */
@Dao
interface SettingDao {
    @Upsert
    suspend fun upsertSetting(setting: SettingEntity)

    @Upsert
    suspend fun upsertSettings(settings: List<SettingEntity>)

    /**
     * Sorted by id; getAllSettings has no ORDER BY.
     */
    @Query("SELECT * FROM settings ORDER BY id")
    fun getAllSettingsAsFlow(): Flow<List<SettingEntity>>

    @Query("SELECT * FROM settings WHERE id = :id")
    suspend fun getSetting(id: String): SettingEntity?

    @Query("SELECT * FROM settings")
    suspend fun getAllSettings(): List<SettingEntity>

    @Query("SELECT * FROM settings WHERE id = :id")
    fun getSettingFlow(id: String): Flow<SettingEntity?>

    @Query("DELETE FROM settings WHERE id = :id")
    suspend fun deleteSetting(id: String)

    @Query("DELETE FROM settings")
    suspend fun deleteAllSettings()
}
