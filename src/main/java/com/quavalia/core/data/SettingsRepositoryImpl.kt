/*
 * Implements the setting repository entirely by delegating to a local data source. The
 * single-setting read and the five typed flows fill missing values from getSettingDefault, and
 * each flow does so per emission inside map. Bulk reads, writes, deletes and the untyped flows
 * pass results through.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.settings.LocalSettingDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.getSettingDefault

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class SettingsRepositoryImpl(private val localSettingDataSource: LocalSettingDataSource) : SettingRepository {
    /**
     * This call and the typed flows fall back to getSettingDefault when nothing is stored. Every
     * other method passes the data source result straight through.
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
        localSettingDataSource.allSettingsAsFlow

    /**
     * Unlike getSetting, no default is applied here, so collectors receive exactly what the source
     * emits for this id.
     */
    override fun getSettingAsFlow(id: SettingId) =
        localSettingDataSource.getSettingAsFlow(id)

    /**
     * Each null is replaced when it is emitted, so the flow switches to the default whenever the
     * source reports nothing stored. The !! throws NullPointerException if the default for id
     * holds no Boolean.
     */
    override fun getBooleanSettingAsFlow(id: SettingId) =
        localSettingDataSource.getBooleanSettingAsFlow(id).map { it ?: getSettingDefault(id).valueAsBoolean!! }

    override fun getStringSettingAsFlow(id: SettingId) =
        localSettingDataSource.getStringSettingAsFlow(id).map { it ?: getSettingDefault(id).valueAsString!! }

    override fun getIntSettingAsFlow(id: SettingId) =
        localSettingDataSource.getIntSettingAsFlow(id).map { it ?: getSettingDefault(id).valueAsInt!! }

    /**
     * This follows the same pattern for an int list: a null emission yields the default list, not
     * an empty one.
     */
    override fun getIntListSettingAsFlow(id: SettingId) =
        localSettingDataSource.getIntListSettingAsFlow(id).map { it ?: getSettingDefault(id).valueAsIntList!! }

    override fun getDoubleSettingAsFlow(id: SettingId) =
        localSettingDataSource.getDoubleSettingAsFlow(id).map { it ?: getSettingDefault(id).valueAsDouble!! }
}
