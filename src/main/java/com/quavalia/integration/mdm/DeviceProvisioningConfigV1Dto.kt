/*
 * Version 1 provisioning config payload that carries account, device and activation token strings
 * alongside configVersion.
 */
package com.quavalia.integration.mdm

import kotlinx.serialization.Serializable

@Serializable
data class DeviceProvisioningConfigV1Dto(
    override val configVersion: Int,
    val accountId: String,
    val deviceId: String,
    val activationToken: String,
) : DeviceProvisionConfigDto()
