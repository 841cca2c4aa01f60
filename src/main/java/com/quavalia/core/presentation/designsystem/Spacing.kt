/*
 * Defines a fixed spacing scale in dp, rising from 4 up to 48.
 */
package com.quavalia.core.presentation.designsystem

import androidx.compose.ui.unit.dp

object Spacing {
    val extraSmall = 4.dp
    val small = 8.dp
    val medium = 16.dp
    val large = 24.dp
    val extraLarge = 32.dp
    val extraExtraLarge = 48.dp
}
