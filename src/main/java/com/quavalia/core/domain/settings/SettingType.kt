/*
 * Tells readers how a setting's stored string value must be parsed.
 */
package com.quavalia.core.domain.settings

sealed interface SettingType {
    data object String : SettingType
    data object Integer : SettingType
    data object Boolean : SettingType
    data object Double : SettingType
    data object IntegerList : SettingType
}
