package com.quavalia.core.data

import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault

import kotlinx.coroutines.flow.Flow

class SettingsRepositoryImpl(private val localSettingDataSource: LocalSettingDataSource) : SettingRepository {
    /**
     * Only this call falls back to getSettingDefault when nothing is stored. Every other method
     * passes the data source result straight through, so the flows get no default from this class.
     */
    override suspend fun getSetting(id: SettingId) =
        localSettingDataSource.getSetting(id) ?: getSettingDefault(id)

    override suspend fun getAllSettings() =
        localSettingDataSource.getAllSettings()

    override suspend fun upsertSetting(setting: Setting) =
        localSettingDataSource.upsertSetting(setting)

    override suspend fun deleteSetting(id: SettingId) =
        localSettingDataSource.deleteSetting(id)

    override suspend fun deleteAllSettings() =
        localSettingDataSource.deleteAllSettings()

    override fun getAllSettingsAsFlow() =
        localSettingDataSource.getAllSettingsAsFlow()

    override fun getSettingAsFlow(id: SettingId) =
        localSettingDataSource.getSettingAsFlow(id)

    override fun getBooleanSettingAsFlow(id: SettingId) =
        localSettingDataSource.getBooleanSettingAsFlow(id)

    override fun getStringSettingAsFlow(id: SettingId) =
        localSettingDataSource.getStringSettingAsFlow(id)

    override fun getIntSettingAsFlow(id: SettingId) =
        localSettingDataSource.getIntSettingAsFlow(id)

    override fun getIntListSettingAsFlow(id: SettingId) =
        localSettingDataSource.getIntListSettingAsFlow(id)

    override fun getDoubleSettingAsFlow(id: SettingId) =
        localSettingDataSource.getDoubleSettingAsFlow(id)
}
