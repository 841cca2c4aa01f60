/*
 * Encodes each supported value kind as the string settings store; lists are comma-joined, so [1,
 * 2] becomes "1,2".
 */
package com.quavalia.core.domain.settings

fun Boolean.toSettingValue(): String {
    return if (this) "true" else "false"
}

fun Int.toSettingValue(): String {
    return this.toString()
}

fun String.toSettingValue(): String {
    return this
}

fun List<Int>.toSettingValue(): String {
    return this.joinToString(",")
}

fun Double.toSettingValue(): String {
    return this.toString()
}
