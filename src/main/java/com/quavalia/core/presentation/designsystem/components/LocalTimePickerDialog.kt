/*
 * Shows a modal 24-hour time picker that starts at a given LocalTime and returns the chosen hour
 * and minute. Confirming converts the remembered picker state through the private helper, while
 * dismissing does not pass back a time.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import java.time.LocalTime

/**
 * The current time is only a base, since hour, minute, second and nano are all replaced, so
 * picking 9:05 yields 09:05:00.0.
 */
private fun getLocalTimeFromTimePickerState(state: TimePickerState): LocalTime =
    LocalTime.now().withHour(state.hour).withMinute(state.minute).withSecond(0).withNano(0)

@Composable
fun LocalTimePickerDialog(
    initialValue: LocalTime,
    onDismiss: () -> Unit,
    onConfirm: (newTime: LocalTime) -> Unit
) {
    // The initial hour and minute are read only when this state is first remembered.
    val timepickerState =
        rememberTimePickerState(
            initialHour = initialValue.hour,
            initialMinute = initialValue.minute,
            is24Hour = true
        )
    ModalDialog(
        title = "",
        onDismissRequest = { onDismiss() },
        confirmButton = { DialogConfirmButton(
            onClick = { onConfirm(getLocalTimeFromTimePickerState(timepickerState)) },
        ) },
        dismissButton = { DialogDismissButton(onClick = { onDismiss() }) },
        ) { TimePicker(state = timepickerState) }
}

@Preview
@Composable
private fun LocalTimePickerDialogPreview() {
    RemoteClockingTheme {
        // The empty lambdas let the preview render without wiring dismiss or confirm handlers.
        LocalTimePickerDialog(initialValue = LocalTime.now(), {}, {})
    }
}
