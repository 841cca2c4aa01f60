/*
 * Holds the settings screen's state as one immutable value: the device type, settings keyed by id
 * (one per id), feature toggles and pending debug output.
 */
package com.quavalia.feature.settings.presentation

import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.settings.Setting
import com.quavalia.core.domain.settings.SettingId

/**
 * Only deviceType and settings are required; toggles default to false and the other fields to
 * empty or null, and since every field is val, changes come from copy().
 */
data class SettingsScreenState(
    val deviceType: DeviceType,
    val settings: Map<SettingId, Setting>,
    val availableAuthenticationMethods: List<EmployeeAuthenticationMethod> = emptyList(),
    val biometricsEnabled: Boolean = false,
    val flashEnabled: Boolean = false,
    val livenessEnabled: Boolean = false,
    val enableDebugLogging: Boolean = false,
    val createBiometricDebugFiles: Boolean = false,
    val pendingDebugSharePath: String? = null,
    val debugNotice: DebugNotice? = null,
)
