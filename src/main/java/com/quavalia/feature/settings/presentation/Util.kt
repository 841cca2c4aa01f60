package com.quavalia.feature.settings.presentation

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.domain.clock.toClockMode
import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.domain.employee_auth.toEmployeeAuthenticationMethod
import com.quavalia.core.domain.settings.SettingId
import com.quavalia.core.domain.settings.SettingType
import com.quavalia.core.domain.settings.getSettingDefault

private inline fun <reified T> getSettingValue(
    state: SettingsScreenState,
    settingId: SettingId
): T {
    // A setting absent from the screen state falls back to its default, so callers never get null.
    val setting = state.settings[settingId] ?: getSettingDefault(settingId)

    // The value is chosen by the setting's stored type, not by T, so asking with the wrong getter
    // throws ClassCastException at the cast. For List<Int> only List is checked, not the element
    // type.
    return when (setting.type) {
        SettingType.Boolean -> setting.valueAsBoolean
        SettingType.Double -> setting.valueAsDouble
        SettingType.Integer -> setting.valueAsInt
        SettingType.IntegerList -> setting.valueAsIntList
        SettingType.String -> setting.valueAsString
    } as T
}

fun getBoolean(
    state: SettingsScreenState,
    settingId: SettingId
): Boolean = getSettingValue(state, settingId)

fun getDouble(
    state: SettingsScreenState,
    settingId: SettingId
): Double = getSettingValue(state, settingId)

fun getInt(
    state: SettingsScreenState,
    settingId: SettingId
): Int = getSettingValue(state, settingId)

fun getString(
    state: SettingsScreenState,
    settingId: SettingId
): String = getSettingValue(state, settingId)

fun getIntList(
    state: SettingsScreenState,
    settingId: SettingId
): List<Int> = getSettingValue(state, settingId)

/**
 * Relies on the setting being stored as Integer.
 */
fun getClockMode(
    state: SettingsScreenState,
    settingId: SettingId
): ClockMode = getInt(state, settingId).toClockMode()

fun getClockModeList(
    state: SettingsScreenState,
    settingId: SettingId
): List<ClockMode> = getIntList(state, settingId).map { it.toClockMode() }

fun getAuthenticationMethod(
    state: SettingsScreenState,
    settingId: SettingId
): EmployeeAuthenticationMethod = getInt(state, settingId).toEmployeeAuthenticationMethod()
