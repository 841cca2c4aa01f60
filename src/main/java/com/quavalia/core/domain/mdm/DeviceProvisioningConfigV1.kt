package com.quavalia.core.domain.mdm

/**
 * Provisioning configuration V1 — username/password authentication.
 *
 * Delivered by the [com.quavalia.core.domain.mdm.MDMProviderAdapter].
 *
 * All fields are passed through opaquely from the vendor's provisioning
 * payload — this layer does not interpret or validate their values.
 *
 * @property configVersion Schema version.
 * @property accountId Tenant/account identifier.
 * @property deviceId Vendor device registration identifier.
 * @property username Credential user name.
 * @property password Credential password.
 * @property userId User identifier.
 */
data class DeviceProvisioningConfigV1(
    val configVersion: Int,
    val accountId: String,
    val deviceId: String,
    val username: String,
    val password: String,
    val userId: String
) : DeviceProvisioningConfig
