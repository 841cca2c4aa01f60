/*
 * Declares storage access for settings keyed by SettingId: suspend one-shot reads, writes and
 * deletes, plus Flow reads that follow changes. The typed flows deliver values already converted
 * from the stored string, while getSettingAsFlow's element type is nullable, so it may emit null.
 */
package com.quavalia.core.domain.settings

import kotlinx.coroutines.flow.Flow

interface SettingRepository {
    suspend fun getSetting(
        id: SettingId,
    ): Setting

    fun getSettingAsFlow(
        id: SettingId,
    ): Flow<Setting?>

    fun getStringSettingAsFlow(
        id: SettingId,
    ): Flow<String>

    fun getBooleanSettingAsFlow(
        id: SettingId,
    ): Flow<Boolean>

    fun getIntSettingAsFlow(
        id: SettingId,
    ): Flow<Int>

    fun getDoubleSettingAsFlow(
        id: SettingId,
    ): Flow<Double>

    fun getIntListSettingAsFlow(
        id: SettingId
    ): Flow<List<Int>>

    suspend fun upsertSetting(
        setting: Setting,
    )

    suspend fun getAllSettings(): List<Setting>

    suspend fun deleteSetting(
        id: SettingId,
    )

    suspend fun deleteAllSettings()

    fun getAllSettingsAsFlow(): Flow<List<Setting>>
}
