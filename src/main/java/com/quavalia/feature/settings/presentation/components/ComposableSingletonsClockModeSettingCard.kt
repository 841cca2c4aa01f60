/*
 * Holds fixed composable lambdas that render ClockModeSettingCard with sample data. The second
 * lambda hands the first to Surface as its content, and each lambda is created once when the
 * object is initialised.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.quavalia.core.domain.clock.ClockMode

object `ComposableSingletons$ClockModeSettingCardKt` {

    /**
     * Offers four ClockMode values with TimeAttendance selected; onUpdate ignores any choice, so
     * the shown selection never changes.
     */
    internal val `lambda$-1405232463`: @Composable () -> Unit = {
        val clockModes = listOf(ClockMode.TimeAttendance, ClockMode.Piecework, ClockMode.Weighing, ClockMode.JobCosting)
        val clockMode = ClockMode.TimeAttendance
        val onUpdate: (ClockMode) -> Unit = {}
        ClockModeSettingCard(title = "Clock Mode", description = "Some description for the setting.", availableModes = clockModes, value = clockMode, onUpdate = onUpdate)
    }

    internal val `lambda$1694471574`: @Composable () -> Unit = {
        Surface(content = `lambda$-1405232463`)
    }
}
