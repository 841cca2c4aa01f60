/*
 * Keeps the device configuration and tunable state in step with a remote data source and mirrors
 * selected fields into the settings store. A successful configuration fetch is saved whole in
 * session storage, and its fields are upserted as typed settings; a tunable state fetch only
 * upserts one integer setting. JSON push events are merged over the configuration already in
 * session storage, so they take effect only after something has stored one, such as a sync.
 * Telemetry passes straight through to the data source.
 */
package com.quavalia.core.data

import com.quavalia.core.domain.SessionStorage
import com.quavalia.core.domain.device.DeviceConfiguration
import com.quavalia.core.domain.device.DeviceConfigurationRepository
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.device.DeviceTunableState
import com.quavalia.core.domain.device.RemoteDeviceConfigurationDataSource
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingRepository
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.toSettingValue
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

import org.json.JSONObject

import timber.log.Timber

class DeviceConfigurationRepositoryImpl(
    private val remoteDataSource: RemoteDeviceConfigurationDataSource,
    private val sessionStorage: SessionStorage,
    private val settingRepository: SettingRepository,
) : DeviceConfigurationRepository {

    /**
     * On error nothing is stored and the error result is returned as is; on success the same
     * result is returned after all writes finish.
     */
    override suspend fun syncDeviceConfiguration(): Result<DeviceConfiguration, DataError> {
        when (val res = remoteDataSource.getRemoteConfiguration()) {
            is Result.Error -> {
                return res
            }
            is Result.Success -> {
                val config = res.data
                // Storing the full configuration is what updateConfigurationFromJsonEvent later
                // reads and merges events into.
                sessionStorage.setConfiguration(config)
                settingRepository.upsertSetting(
                    Setting(SettingId.SupervisorFeaturesEnabled, config.supervisorFeaturesEnabled.toSettingValue(), SettingType.Boolean)
                )
                settingRepository.upsertSetting(
                    Setting(SettingId.SupervisorFeaturesLocked, config.supervisorFeaturesLocked.toSettingValue(), SettingType.Boolean)
                )
                settingRepository.upsertSetting(
                    Setting(SettingId.SupervisorPin, config.supervisorPin.toSettingValue(), SettingType.String)
                )
                // ClockStateEditEnabled is written only here; JSON events never change it.
                settingRepository.upsertSetting(
                    Setting(SettingId.ClockStateEditEnabled, config.clockStateEditEnabled.toSettingValue(), SettingType.Boolean)
                )

                return res
            }
        }
    }

    /**
     * Only the bloom filter size hint is persisted; the rest of the tunable state reaches callers
     * only through the returned result.
     */
    override suspend fun syncTunableState(): Result<DeviceTunableState, DataError.Network> {
        when(val res = remoteDataSource.getDeviceTunableState()) {
            is Result.Error -> {
                Timber.d("Failed to get device tunable state. Res=$res")
                return res

            }
            is Result.Success -> {
                Timber.d("Saving device tunable state. Res=$res")
                settingRepository.upsertSetting(
                    Setting(SettingId.TunableClockMissingSyncBloomFilterSizeHint, res.data.clockMissingSyncBloomFilterSizeHint.toSettingValue(), SettingType.Integer)
                )
                return res
            }
        }
    }

    override suspend fun updateConfigurationFromJsonEvent(event: Any) {
        // The event must be a JSONObject, otherwise this cast throws.
        val data = event as JSONObject
        // A missing or non-object "device" entry makes the whole event a no-op.
        val device = try { data.getJSONObject("device") } catch (e: Exception) { null } ?: return
        // Missing or blank descriptions become "", which ifBlank below turns back into the stored
        // description.
        val description = device.optString("description", "")
        // Fields missing from the event keep the values of the stored configuration
        val supervisorFeaturesEnabled = try { device.getBoolean("supervisorFeaturesEnabled") } catch (e: Exception) { null }
        val supervisorFeaturesLocked = try { device.getBoolean("supervisorFeaturesLocked") } catch (e: Exception) { null }
        val supervisorPin = try { device.getString("supervisorPin") } catch (e: Exception) { null }

        // Without a stored configuration the event is dropped, even if it carried every field.
        val existingConfig = sessionStorage.getConfiguration() ?: return

        // Example: an event holding only supervisorFeaturesLocked = true yields a copy with locked
        // set to true and enabled, pin and description unchanged.
        val newConfig = existingConfig.copy(
            description = description.ifBlank { existingConfig.description },
            supervisorFeaturesEnabled = supervisorFeaturesEnabled ?: existingConfig.supervisorFeaturesEnabled,
            supervisorFeaturesLocked = supervisorFeaturesLocked ?: existingConfig.supervisorFeaturesLocked,
            supervisorPin = supervisorPin ?: existingConfig.supervisorPin,
        )
        // All three supervisor settings are rewritten, even those the event did not carry, so they
        // match the merged configuration.
        sessionStorage.setConfiguration(newConfig)
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorFeaturesEnabled, newConfig.supervisorFeaturesEnabled.toSettingValue(), SettingType.Boolean)
        )
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorFeaturesLocked, newConfig.supervisorFeaturesLocked.toSettingValue(), SettingType.Boolean)
        )
        settingRepository.upsertSetting(
            Setting(SettingId.SupervisorPin, newConfig.supervisorPin.toSettingValue(), SettingType.String)
        )
    }

    /**
     * No local state is read or written here.
     */
    override suspend fun sendTelemetry(deviceInfo: DeviceInfo): Result<Unit, DataError.Network> {
        return remoteDataSource.sendTelemetry(deviceInfo)
    }
}
