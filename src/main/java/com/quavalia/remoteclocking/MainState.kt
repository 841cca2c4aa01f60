/*
 * Immutable state holder whose defaults describe an unactivated, unlocked, unmanaged device
 * without permissions that is not busy with startup.
 */
package com.quavalia.remoteclocking

import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.events.LockoutReason

data class MainState(
    val isActivated: Boolean = false,
    val hasPermissions: Boolean = false,
    val isBusyWithStartup: Boolean = false,
    val deviceType: DeviceType = DeviceType.Unmanaged,
    val isLocked: Boolean = false,
    val lockoutReason: LockoutReason? = null,
)
