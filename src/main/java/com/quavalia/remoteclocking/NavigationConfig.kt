/*
 * Bundles the device type and the permission and activation flags passed to NavigationRoot.
 */
package com.quavalia.remoteclocking

import com.quavalia.core.domain.device.DeviceType

data class NavigationConfig(
    val deviceType: DeviceType,
    val permissionsRequired: Boolean,
    val isActivated: Boolean,
)
