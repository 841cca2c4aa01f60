/*
 * Converts SettingEntity rows to domain Setting values and back through the id and type mappers,
 * passing value through unchanged.
 */
package com.quavalia.core.database.setting

import com.quavalia.core.domain.settings.Setting

/**
 * Throws on an unknown id or type code.
 */
fun SettingEntity.toSetting(): Setting = Setting(
    id = id.toSettingId(),
    value = value,
    type = type.toSettingType()
)

// Entities with unknown setting ids are skipped
fun List<SettingEntity>.toSettings(): List<Setting> = mapNotNull {
    // An unknown type code still throws here and aborts the whole list.
    Setting(
        id = it.id.toSettingIdOrNull() ?: return@mapNotNull null,
        value = it.value,
        type = it.type.toSettingType()
    )
}

fun Setting.toEntity(): SettingEntity = SettingEntity(
    id = id.toSettingName(),
    value = value,
    type = type.toInt()
)
