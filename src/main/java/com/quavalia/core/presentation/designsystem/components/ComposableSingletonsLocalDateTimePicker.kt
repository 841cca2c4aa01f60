/*
 * Supplies two composable lambdas for displaying the date-time picker: one places it in a padded,
 * full-width row set to the current moment, and the other wraps that row in a Surface.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.quavalia.core.presentation.designsystem.Spacing

import java.time.LocalDateTime

internal object ComposableSingletonsLocalDateTimePicker {
    /**
     * The time is read anew each time the lambda runs, and the empty callback ignores any
     * selection.
     */
    @JvmField val pickerSurfaceContent: @Composable (() -> Unit) = {
        val time = LocalDateTime.now()
        Row(
            modifier              = Modifier.padding(Spacing.large).fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top,
        ) { LocalDateTimePicker(time, {}) }
    }
    @JvmField val pickerPreview: @Composable (() -> Unit) = {
        Surface { pickerSurfaceContent() }
    }
}
