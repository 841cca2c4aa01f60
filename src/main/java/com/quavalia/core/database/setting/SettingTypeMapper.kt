/*
 * Encodes SettingType as the integer code held in SettingEntity.type and decodes it back.
 */
package com.quavalia.core.database.setting

import com.quavalia.core.domain.settings.SettingType

/**
 * These codes are what gets saved, so renumbering makes existing rows decode as the wrong type.
 */
fun SettingType.toInt(): Int = when (this) {
    SettingType.Boolean -> 0
    SettingType.Integer -> 1
    SettingType.String -> 2
    SettingType.IntegerList -> 3
    SettingType.Double -> 4
}

/**
 * Any code outside 0 to 4 throws.
 */
fun Int.toSettingType(): SettingType = when (this) {
    0 -> SettingType.Boolean
    1 -> SettingType.Integer
    2 -> SettingType.String
    3 -> SettingType.IntegerList
    4 -> SettingType.Double
    else -> throw IllegalArgumentException("Invalid setting type $this")
}
