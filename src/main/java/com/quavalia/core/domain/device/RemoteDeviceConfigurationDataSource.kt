/*
 * Declares the network calls for device setup: fetching the configuration and tunable state, and
 * sending telemetry. Each call reports failure as DataError.Network.
 */
package com.quavalia.core.domain.device

import com.quavalia.core.domain.util.DataError
import com.quavalia.core.domain.util.Result

interface RemoteDeviceConfigurationDataSource {
    suspend fun getRemoteConfiguration(): Result<DeviceConfiguration, DataError.Network>
    suspend fun sendTelemetry(
        deviceInfo: DeviceInfo,
    ): Result<Unit, DataError.Network>
    suspend fun getDeviceTunableState(): Result<DeviceTunableState, DataError.Network>
}
