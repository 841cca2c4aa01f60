/*
 * Wraps the Material date picker in a dialog that takes and returns a LocalDate. The initial date
 * becomes UTC-midnight milliseconds on the way in, and the selected milliseconds become a UTC date
 * on the way out. Dismissing calls onDismiss without a value, while confirming always calls
 * onValueChanged.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * The date counterpart of [LocalTimePickerDialog]. The picker works in UTC milliseconds, so the
 * date is converted at UTC midnight both ways and no time zone can move it by a day.
 */
@Composable
fun LocalDatePickerDialog(
    initialValue: LocalDate,
    onDismiss: () -> Unit,
    onValueChanged: (newDate: LocalDate) -> Unit
) {
    // Each date maps to its UTC midnight, so two consecutive dates are exactly 86 400 000 ms
    // apart, and converting back at UTC returns the same date.
    val datePickerState = rememberDatePickerState(
        initialSelectedDateMillis = initialValue.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
    )
    DatePickerDialog(
        onDismissRequest = { onDismiss() },
        confirmButton = {
            DialogConfirmButton(
                onClick = {
                    // With nothing selected, confirming keeps the initial date.
                    val newDate = datePickerState.selectedDateMillis
                        ?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate() }
                        ?: initialValue
                    onValueChanged(newDate)
                },
            )
        },
        dismissButton = { DialogDismissButton(onClick = { onDismiss() }) },
    ) {
        DatePicker(state = datePickerState)
    }
}

@Preview
@Composable
private fun LocalDatePickerDialogPreview() {
    RemoteClockingTheme {
        // LocalDate.now() uses the device's zone, so the preview opens on the local day.
        LocalDatePickerDialog(initialValue = LocalDate.now(), {}, {})
    }
}
