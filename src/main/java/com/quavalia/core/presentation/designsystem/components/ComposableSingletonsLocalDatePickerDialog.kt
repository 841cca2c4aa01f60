/*
 * Holds a Surface-wrapped composable that renders LocalDatePickerDialog with no-op callbacks.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import java.time.LocalDate

internal object `ComposableSingletons$LocalDatePickerDialogKt` {
    //region LocalDatePickerDialog.kt
    internal val `lambda$901138799`: @Composable () -> Unit = {
        Surface(
            content = `lambda$-700405836`,
        )
    }
    /**
     * LocalDate.now() uses the device clock and default time zone at each composition, so the
     * starting date changes from day to day.
     */
    internal val `lambda$-700405836`: @Composable () -> Unit = {
        LocalDatePickerDialog(
            initialValue = LocalDate.now(),
            onDismiss = {},
            onValueChanged = {},
        )
    }
    //endregion
}
