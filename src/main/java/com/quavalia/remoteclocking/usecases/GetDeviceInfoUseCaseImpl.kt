/*
 * Gives device and app details: brand and model are read from Build at call time, and the OS name
 * and app version values are fixed literals.
 */
package com.quavalia.remoteclocking.usecases

import android.os.Build
import com.quavalia.core.domain.device.DeviceInfo
import com.quavalia.core.domain.usecases.GetDeviceInfoUseCase

/**
 * Returns information about this device like make, model, OS version, and the current application version.
 */
class GetDeviceInfoUseCaseImpl : GetDeviceInfoUseCase {
    /**
     * The last field joins getVersionString and getVersionCode with a hyphen, so the three
     * literals must be changed together.
     */
    override fun execute(): DeviceInfo = DeviceInfo(
        Build.BRAND,
        Build.MODEL,
        "Android",
        Build.VERSION.RELEASE,
        "2026.09.1-4044"
    )

    override fun getVersionCode(): Long = 4044L

    override fun getVersionString(): String = "2026.09.1"

    override fun getBuildType(): String = "environmentDevelopment"
}
