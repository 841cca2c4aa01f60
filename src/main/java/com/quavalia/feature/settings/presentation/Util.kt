/*
 * Reads typed setting values from SettingsScreenState and falls back to each setting's default
 * when the state has no entry for the id. Every public getter goes through one private generic
 * reader, which picks the value by the setting's declared type and casts it to T. The clock-mode
 * and authentication-method getters convert the stored integer or integer list into domain types.
 */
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
    // Because a missing id falls back to getSettingDefault, the getters never return null for an
    // absent entry.
    val setting = state.settings[settingId] ?: getSettingDefault(settingId)

    // The branch is chosen by the setting's own stored type, not by T, so each getter must match
    // the type that the setting actually holds.
    return when (setting.type) {
        SettingType.Boolean -> setting.valueAsBoolean
        SettingType.Double -> setting.valueAsDouble
        SettingType.Integer -> setting.valueAsInt
        SettingType.IntegerList -> setting.valueAsIntList
        SettingType.String -> setting.valueAsString
    } as T
}

fun SettingsScreenState.getBoolean(
    settingId: SettingId
): Boolean = getSettingValue(this, settingId)

fun SettingsScreenState.getDouble(
    settingId: SettingId
): Double = getSettingValue(this, settingId)

fun SettingsScreenState.getInt(
    settingId: SettingId
): Int = getSettingValue(this, settingId)

fun SettingsScreenState.getString(
    settingId: SettingId
): String = getSettingValue(this, settingId)

fun SettingsScreenState.getIntList(
    settingId: SettingId
): List<Int> = getSettingValue(this, settingId)

fun SettingsScreenState.getClockMode(
    settingId: SettingId
): ClockMode = getInt(settingId).toClockMode()

/**
 * Each integer is converted on its own and the order is kept, so an empty list gives an empty
 * list.
 */
fun SettingsScreenState.getClockModeList(
    settingId: SettingId
): List<ClockMode> = getIntList(settingId).map { it.toClockMode() }

fun SettingsScreenState.getAuthenticationMethod(
    settingId: SettingId
): EmployeeAuthenticationMethod = getInt(settingId).toEmployeeAuthenticationMethod()
