package com.quavalia.core.domain.settings

/**
 * Representation of a stored setting.
 */
data class Setting(
    val id: SettingId,
    val value: String,
    val type: SettingType
) {
    /** Convert the setting to a Boolean value */
    val valueAsBoolean: Boolean?
        get() = if (type != SettingType.Boolean) null else value.toBoolean()

    /** Convert the setting to an Int value */
    val valueAsInt: Int?
        get() = if (type != SettingType.Integer) null else value.toInt()

    /** Convert the setting to a String value */
    val valueAsString: String?
        get() = if (type != SettingType.String) null else value

    /** Convert the setting to a list of Int values */
    val valueAsIntList: List<Int>?
        get() = if (type != SettingType.IntegerList) {
            null
        } else {
            // An empty string means an empty list, because splitting it yields one blank item that
            // toInt rejects.
            if (value.isEmpty()) {
                emptyList()
            } else {
                // Expects comma-separated ints without spaces, e.g. "3,7,12" gives [3, 7, 12]; any
                // other item throws NumberFormatException.
                value.split(",").map { it.toInt() }
            }
        }

    /** Convert the setting to a Double value */
    val valueAsDouble: Double?
        get() = if (type != SettingType.Double) null else value.toDouble()
}
