/*
 * Implements SettingRepository by forwarding each call to a LocalSettingDataSource, adding
 * behaviour only in getSetting, which substitutes a default when nothing is stored. The flows come
 * straight from the source, so their emissions are whatever the source produces.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault
import kotlinx.coroutines.flow.Flow

class DeviceLocalSettingRepository(
    private val localSettingDataSource: LocalSettingDataSource
) : SettingRepository {
    override suspend fun getSetting(id: SettingId): Setting {
        // A null from the source means no stored value, so getSettingDefault(id) fills in and
        // callers of this method never receive null.
        return localSettingDataSource.getSetting(id) ?: getSettingDefault(id)
    }

    override suspend fun getAllSettings(): List<Setting> {
        // Only the source's result is returned; no defaults are merged in for ids that have never
        // been stored.
        return localSettingDataSource.getAllSettings()
    }

    override suspend fun upsertSetting(setting: Setting) {
        localSettingDataSource.upsertSetting(setting)
    }

    override suspend fun deleteSetting(id: SettingId) {
        localSettingDataSource.deleteSetting(id)
    }

    override suspend fun deleteAllSettings() {
        localSettingDataSource.deleteAllSettings()
    }

    /**
     * Unlike getSetting, no default is substituted here, so any null the source emits reaches
     * collectors unchanged.
     */
    override fun getSettingAsFlow(id: SettingId): Flow<Setting?>{
        return localSettingDataSource.getSettingAsFlow(id)
    }

    override fun getBooleanSettingAsFlow(id: SettingId): Flow<Boolean> {
        return localSettingDataSource.getBooleanSettingAsFlow(id)
    }

    override fun getStringSettingAsFlow(id: SettingId): Flow<String> {
        return localSettingDataSource.getStringSettingAsFlow(id)
    }

    override fun getIntSettingAsFlow(id: SettingId): Flow<Int> {
        return localSettingDataSource.getIntSettingAsFlow(id)
    }

    override fun getIntListSettingAsFlow(id: SettingId): Flow<List<Int>> {
        return localSettingDataSource.getIntListSettingAsFlow(id)
    }

    override fun getDoubleSettingAsFlow(id: SettingId): Flow<Double> {
        return localSettingDataSource.getDoubleSettingAsFlow(id)
    }
}
