/*
 * Holds fixed composable lambdas that show DoubleSettingCard with sample kilogram values, with the
 * second lambda passing the first to Surface as its content.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object `ComposableSingletons$DoubleSettingCardKt` {

    /**
     * The value sits exactly at the maximum (1000.0 within 0.0 to 1000.0), so the card appears at
     * its upper bound; onUpdate discards updates.
     */
    internal val `lambda$1954185855`: @Composable () -> Unit = {
        val unit = "kg"
        val minimum = 0.0
        val maximum = 1000.0
        val value = 1000.0
        val onUpdate: (Double) -> Unit = {}
        DoubleSettingCard(title = "Numeric Unit Setting", description = "Some description for the setting.", unit = unit, value = value, minimum = minimum, maximum = maximum, onUpdate = onUpdate)
    }

    internal val `lambda$-630965830`: @Composable () -> Unit = {
        Surface(content = `lambda$1954185855`)
    }
}
