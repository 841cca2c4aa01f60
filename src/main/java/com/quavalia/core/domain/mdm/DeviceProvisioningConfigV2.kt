package com.quavalia.core.domain.mdm

/**
 * Provisioning configuration V2 — token-based authentication.
 *
 * Delivered by the [com.quavalia.core.domain.mdm.MDMProviderAdapter].
 *
 * @property baseUrl Base URL for the config service.
 * @property accessToken Authentication token for the config service.
 * @property refreshToken Refresh token for renewing the access token.
 */
data class DeviceProvisioningConfigV2(
    val baseUrl: String,
    val accessToken: String,
    val refreshToken: String
) : DeviceProvisioningConfig
