/*
 * Declares suspending operations for device setup: syncing the configuration and tunable state,
 * sending telemetry, and applying a configuration event whose type is Any.
 */
package com.quavalia.core.domain.device

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

interface DeviceConfigurationRepository {
    suspend fun syncDeviceConfiguration(): Result<DeviceConfiguration, DataError>
    suspend fun sendTelemetry(deviceInfo: DeviceInfo): Result<Unit, DataError.Network>
    suspend fun syncTunableState(): Result<DeviceTunableState, DataError.Network>
    suspend fun updateConfigurationFromJsonEvent(event: Any)
}
