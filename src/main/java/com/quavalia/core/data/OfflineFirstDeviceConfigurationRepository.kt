/*
 * Keeps the device's configuration and tunable state in step with a remote source, and mirrors
 * selected fields into the setting repository so settings code can read them. A successful
 * configuration sync caches the whole configuration in session storage.
 * updateConfigurationFromJsonEvent later merges partial JSON updates into that cached copy, so it
 * only has an effect after a sync has stored a configuration. Telemetry is forwarded to the remote
 * source with no local step.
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

class OfflineFirstDeviceConfigurationRepository(
    private val remoteDataSource: RemoteDeviceConfigurationDataSource,
    private val sessionStorage: SessionStorage,
    private val settingRepository: SettingRepository
) : DeviceConfigurationRepository {
    /**
     * The remote result is returned unchanged through also, so callers see errors directly. A
     * failure leaves the cached configuration and the mirrored settings exactly as they were.
     */
    override suspend fun syncDeviceConfiguration(): Result<DeviceConfiguration, DataError> {
        return remoteDataSource.getRemoteConfiguration().also { result ->
            when (result) {
                is Result.Success -> {
                    val config = result.data
                    // The cached configuration stored here is the base that later JSON events are
                    // merged into.
                    sessionStorage.setConfiguration(config)

                    // Mirror the configuration into the settings
                    settingRepository.upsertSetting(
                        Setting(
                            id = SettingId.SupervisorFeaturesEnabled,
                            value = config.supervisorFeaturesEnabled.toSettingValue(),
                            type = SettingType.Boolean
                        )
                    )
                    settingRepository.upsertSetting(
                        Setting(
                            id = SettingId.SupervisorFeaturesLocked,
                            value = config.supervisorFeaturesLocked.toSettingValue(),
                            type = SettingType.Boolean
                        )
                    )
                    settingRepository.upsertSetting(
                        Setting(
                            id = SettingId.SupervisorPin,
                            value = config.supervisorPin.toSettingValue(),
                            type = SettingType.String
                        )
                    )
                }
                is Result.Error -> {

                }
            }
        }
    }

    /**
     * Only the bloom filter size hint is persisted, as an integer setting. The tunable state
     * itself is not put in session storage, and errors are handed back untouched.
     */
    override suspend fun syncTunableState(): Result<DeviceTunableState, DataError.Network> {
        return remoteDataSource.getDeviceTunableState().also { result ->
            when (result) {
                is Result.Success -> {
                    settingRepository.upsertSetting(
                        Setting(
                            id = SettingId.TunableClockMissingSyncBloomFilterSizeHint,
                            value = result.data.clockMissingSyncBloomFilterSizeHint.toSettingValue(),
                            type = SettingType.Integer
                        )
                    )
                }

                is Result.Error -> {

                }
            }
        }
    }

    override suspend fun updateConfigurationFromJsonEvent(event: Any?) {
        // The event must be a non-null JSONObject; any other value makes this cast throw.
        val eventData = event as JSONObject
        
        // Check if this is a device configuration update
        val deviceData = try {
            // getJSONObject throws when "device" is absent or is not an object, and the return
            // makes such events a silent no-op.
            eventData.getJSONObject("device")
        } catch (e: Exception) {
            return // Not a device configuration update
        }
        
        // A missing description becomes "", which the merge below treats as "keep the current
        // description".
        val description = deviceData.optString("description", "")
        // Each optional field is null when the key is missing or cannot be read as the expected
        // type, and null means "keep the current value".
        val supervisorFeaturesEnabled = try {
            deviceData.getBoolean("supervisorFeaturesEnabled")
        } catch (e: Exception) {
            null
        }
        val supervisorFeaturesLocked = try {
            deviceData.getBoolean("supervisorFeaturesLocked")
        } catch (e: Exception) {
            null
        }
        val supervisorPin = try {
            deviceData.getString("supervisorPin")
        } catch (e: Exception) {
            null
        }
        
        // Get current configuration and update with new values
        val currentConfig = sessionStorage.getConfiguration() ?: return
        // For example, an event {"device":{"supervisorFeaturesLocked":true}} on a config with
        // enabled=false changes only the lock to true. It keeps enabled=false, the pin and the
        // description.
        val updatedConfig = currentConfig.copy(
            description = description.ifBlank { currentConfig.description },
            supervisorFeaturesEnabled = supervisorFeaturesEnabled ?: currentConfig.supervisorFeaturesEnabled,
            supervisorFeaturesLocked = supervisorFeaturesLocked ?: currentConfig.supervisorFeaturesLocked,
            supervisorPin = supervisorPin ?: currentConfig.supervisorPin
        )
        // All three settings are rewritten from the merged configuration, including fields the
        // event did not carry, so they stay equal to the cache.
        sessionStorage.setConfiguration(updatedConfig)
        
        // Update settings
        settingRepository.upsertSetting(
            Setting(
                id = SettingId.SupervisorFeaturesEnabled,
                value = updatedConfig.supervisorFeaturesEnabled.toSettingValue(),
                type = SettingType.Boolean
            )
        )
        settingRepository.upsertSetting(
            Setting(
                id = SettingId.SupervisorFeaturesLocked,
                value = updatedConfig.supervisorFeaturesLocked.toSettingValue(),
                type = SettingType.Boolean
            )
        )
        settingRepository.upsertSetting(
            Setting(
                id = SettingId.SupervisorPin,
                value = updatedConfig.supervisorPin.toSettingValue(),
                type = SettingType.String
            )
        )
    }

    /**
     * This is a pass-through with no caching or retry.
     */
    override suspend fun sendTelemetry(
        deviceInfo: DeviceInfo
    ): Result<Unit, DataError.Network> {
        return remoteDataSource.sendTelemetry(deviceInfo)
    }
}
