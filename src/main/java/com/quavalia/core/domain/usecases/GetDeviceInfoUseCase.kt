/*
 * Contract with four synchronous getters; execute may return null DeviceInfo, so callers must
 * handle its absence.
 */
package com.quavalia.core.domain.usecases

import com.quavalia.core.domain.device.DeviceInfo

interface GetDeviceInfoUseCase {
    fun execute(): DeviceInfo?

    fun getVersionString(): String

    fun getVersionCode(): Long

    fun getBuildType(): String
}
