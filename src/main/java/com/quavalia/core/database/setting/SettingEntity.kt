package com.quavalia.core.database.setting

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity for app settings.
 * Settings are stored as key-value pairs with type information.
 */
@Entity(tableName = "settings")
data class SettingEntity(
    @PrimaryKey
    val id: String,
    val value: String,
    val type: Int
)
