/*
 * Immutable values the about screen renders; the view model replaces them through copy.
 */
package com.quavalia.feature.about.presentation

import com.quavalia.core.domain.device.DeviceType

data class AboutScreenState(
    val deviceDescription: String,
    val accountName: String,
    val copyrightText: String,
    val deviceType: DeviceType
)
