package com.quavalia.core.domain.settings

import kotlinx.coroutines.flow.Flow

/**
 * Local data source for app settings.
 */
interface LocalSettingDataSource {
    // Upsert
    suspend fun upsertSetting(setting: Setting)

    // Delete
    suspend fun deleteSetting(id: SettingId)
    /**
     * Clears every stored setting, unlike deleteSetting, which removes a single id.
     */
    suspend fun deleteAllSettings()

    // Get single setting
    suspend fun getSetting(id: SettingId): Setting?

    // Get all settings
    suspend fun getAllSettings(): List<Setting>
    /**
     * Observable form of getAllSettings; collect this rather than re-calling the suspend read.
     */
    val allSettingsAsFlow: Flow<List<Setting>>

    // Get value as flows
    fun getSettingAsFlow(id: SettingId): Flow<Setting?>
    // Get specific types of values, or null if setting doesn't exist or is wrong type
    fun getBooleanSettingAsFlow(id: SettingId): Flow<Boolean?>
    fun getDoubleSettingAsFlow(id: SettingId): Flow<Double?>
    fun getIntSettingAsFlow(id: SettingId): Flow<Int?>
    fun getIntListSettingAsFlow(id: SettingId): Flow<List<Int>?>
    fun getStringSettingAsFlow(id: SettingId): Flow<String?>
}
