/*
 * Holds composable lambdas that render TimeOfDaySettingCard with a fixed sample time, wrapped in a
 * Surface by the second lambda.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

object `ComposableSingletons$TimeOfDaySettingCardKt` {

    /**
     * The time is passed as an hours:minutes String, here 23:59, the last minute of the day;
     * onUpdate discards edits.
     */
    internal val `lambda$-827136655`: @Composable () -> Unit = {
        val value = "23:59"
        val onUpdate: (String) -> Unit = {}
        TimeOfDaySettingCard(title = "Time Of Day Setting", description = "Some description for the setting.", value = value, onUpdate = onUpdate)
    }

    internal val `lambda$637539734`: @Composable () -> Unit = {
        Surface(content = `lambda$-827136655`)
    }
}
