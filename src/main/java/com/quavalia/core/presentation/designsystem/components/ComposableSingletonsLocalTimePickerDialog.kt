/*
 * Two composable lambdas show the time picker dialog at the current time with empty callbacks, the
 * second drawing it inside a Surface.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable

import java.time.LocalTime

internal object ComposableSingletonsLocalTimePickerDialog {
    @JvmField val timePickerDialogContent: @Composable (() -> Unit) = {
        val time = LocalTime.now()
        LocalTimePickerDialog(time, {}, {})
    }
    @JvmField val timePickerDialogPreview: @Composable (() -> Unit) = {
        Surface { timePickerDialogContent() }
    }
}
