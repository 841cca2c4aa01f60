package com.quavalia.feature.activation.domain

import com.quavalia.core.domain.device.DeviceActivationResult
import com.quavalia.core.domain.device.DeviceCredentials
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.mdm.DeviceProvisioningConfig
import com.quavalia.core.domain.mdm.DeviceProvisioningConfigV2
import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

/**
 * Activation domain contract.
 */
interface ActivationRepository {
    /** Classify a scanned/typed QR payload into an actionable shape. */
    fun classify(rawPayload: String): ScannedPayload

    /** Provisioning config for a managed device. */
    fun getManagedProvisioningConfig(): DeviceProvisioningConfig?

    /** Provisioned credential set for a managed device. */
    fun getManagedCredentials(): DeviceCredentials?

    /** Whether this device is managed. */
    fun isManagedDevice(): Boolean

    /** Exchange an RC activation token for a device activation result. */
    suspend fun activateDevice(
        activationToken: String,
        deviceInfo: DeviceInfo
    ): Result<DeviceActivationResult, DataError.Network>

    /** Exchange a DD_CONNECT activation code at the given base URL. */
    suspend fun activateDdConnect(
        baseUrl: String,
        code: String
    ): Result<Unit, DataError.Network>

    /**
     * Takes the V2 config and returns no Result, so success or failure is not reported through the
     * return value.
     */
    suspend fun provisionDdManaged(config: DeviceProvisioningConfigV2)
    /**
     * Success carries a String; failures are only network errors.
     */
    suspend fun performLogin(username: String, password: String): Result<String, DataError.Network>
    /**
     * Unlike activateDevice, takes only the token and returns no Result.
     */
    suspend fun performOfflineActivation(token: String)
}
