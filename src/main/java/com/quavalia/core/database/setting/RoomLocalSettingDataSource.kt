/*
 * Adapts the settings DAO to the domain interface. Ids become stored names on the way in, and rows
 * become Setting values on the way out. Each flow maps every emitted row list the same way, so
 * observers see typed settings as the table changes. The typed flows all derive from
 * getSettingAsFlow and only pick out the value in the requested type.
 */
package com.quavalia.core.database.setting

import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Room-backed local data source for settings. Rows are keyed by the setting's stored name; rows
 * whose name no longer maps to a SettingId are left out of the lists.
 */
class RoomLocalSettingDataSource(
    private val settingDao: SettingDao,
) : LocalSettingDataSource {

    /**
     * Rows are keyed by stored name, so writing a setting replaces any row with the same name.
     */
    override suspend fun upsertSetting(setting: Setting) {
        settingDao.upsertSetting(setting.toEntity())
    }

    override suspend fun deleteSetting(id: SettingId) {
        settingDao.deleteSetting(id.toSettingName())
    }

    override suspend fun deleteAllSettings() {
        settingDao.deleteAllSettings()
    }

    /**
     * Null when no row is stored under the id's name.
     */
    override suspend fun getSetting(id: SettingId): Setting? =
        settingDao.getSetting(id.toSettingName())?.toSetting()

    override suspend fun getAllSettings(): List<Setting> =
        settingDao.getAllSettings().toSettings()

    /**
     * This is a getter, so each access wraps the DAO flow anew.
     */
    override val allSettingsAsFlow: Flow<List<Setting>>
        get() = settingDao.getAllSettingsAsFlow().map { it.toSettings() }

    /**
     * A null row from the DAO passes through as null.
     */
    override fun getSettingAsFlow(id: SettingId): Flow<Setting?> =
        settingDao.getSettingFlow(id.toSettingName()).map { it?.toSetting() }

    /**
     * The typed flows emit null both when the setting is absent and when it is stored under
     * another type.
     */
    override fun getBooleanSettingAsFlow(id: SettingId): Flow<Boolean?> =
        getSettingAsFlow(id).map { it?.valueAsBoolean }

    override fun getDoubleSettingAsFlow(id: SettingId): Flow<Double?> =
        getSettingAsFlow(id).map { it?.valueAsDouble }

    override fun getIntSettingAsFlow(id: SettingId): Flow<Int?> =
        getSettingAsFlow(id).map { it?.valueAsInt }

    override fun getIntListSettingAsFlow(id: SettingId): Flow<List<Int>?> =
        getSettingAsFlow(id).map { it?.valueAsIntList }

    override fun getStringSettingAsFlow(id: SettingId): Flow<String?> =
        getSettingAsFlow(id).map { it?.valueAsString }
}
