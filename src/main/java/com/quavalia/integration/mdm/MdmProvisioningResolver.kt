package com.quavalia.integration.mdm

import com.quavalia.core.api.device.DeviceProvisionConfigDto
import com.quavalia.core.api.device.fromDto
import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import kotlinx.serialization.json.Json
import timber.log.Timber

/**
 * Resolves MDM provisioning configuration from preference values.
 */
object MdmProvisioningResolver {

    const val KEY_DEVICE_CONFIG = "device_config"
    const val KEY_DD_BASE_URL = "auth.baseUrl"
    const val KEY_DD_ACCESS_TOKEN = "auth.accessToken"
    const val KEY_DD_REFRESH_TOKEN = "auth.refreshToken"

    /**
     * Unknown fields in device_config are skipped instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Resolve provisioning config from preference values.
     *
     * @param getPref Function that retrieves a string value by key.
     *                Returns null if the key does not exist.
     */
    fun resolve(getPref: (String) -> String?): DeviceProvisioningConfig? {
        // Priority 1: direct API credentials
        val ddAccessToken = getPref(KEY_DD_ACCESS_TOKEN)
        val ddBaseUrl = getPref(KEY_DD_BASE_URL)
        // Both values must be non-empty. Having only one of them falls through to the JSON config
        // instead of building a partial V2 config.
        if (!ddAccessToken.isNullOrEmpty() && !ddBaseUrl.isNullOrEmpty()) {
            return DeviceProvisioningConfigV2(
                baseUrl = ddBaseUrl,
                accessToken = ddAccessToken,
                refreshToken = getPref(KEY_DD_REFRESH_TOKEN) ?: "",
            )
        }

        // Priority 2: JSON device config
        val deviceConfigJson = getPref(KEY_DEVICE_CONFIG)
        if (!deviceConfigJson.isNullOrEmpty()) {
            // Any parse or conversion failure is logged and yields null; a present but unreadable
            // config never counts as found.
            return try {
                val dto = json.decodeFromString<DeviceProvisionConfigDto>(deviceConfigJson)
                dto.fromDto()
            } catch (e: Throwable) {
                Timber.e(e, "Failed to parse MDM device_config")
                null
            }
        }

        Timber.i("No MDM provisioning config found")
        return null
    }
}
