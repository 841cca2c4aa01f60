/*
 * Serializable sealed base for device provisioning configs, each exposing configVersion.
 */
package com.quavalia.integration.mdm

import kotlinx.serialization.Serializable

@Serializable
sealed class DeviceProvisionConfigDto {
    abstract val configVersion: Int
}
