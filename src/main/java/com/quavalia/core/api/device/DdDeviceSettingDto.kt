/*
 * One keyed setting; the mapper reads only key and value, ignoring valueType.
 */
package com.quavalia.core.api.device

import kotlinx.serialization.Serializable

@Serializable
data class DdDeviceSettingDto(
    val key: String,
    val valueType: Int = 0,
    val value: String,
)
