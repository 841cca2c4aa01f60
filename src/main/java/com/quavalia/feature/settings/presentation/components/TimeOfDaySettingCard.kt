/*
 * Shows a clickable setting card whose pill displays an "HH:mm" time string and opens a
 * time-picker dialog seeded from that string. A remembered flag controls whether the dialog is
 * shown. Dismissing only closes the dialog. Confirming closes it and passes the picked time to
 * onUpdate as a zero-padded "HH:mm" string. The card never changes value itself, so the caller
 * must pass the updated string back in.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.LocalTimePickerDialog
import java.time.LocalTime
import kotlinx.coroutines.launch

/**
 * Splits at the first colon, so "08:30" gives hour 8 and minute 30; a part that is not a number
 * throws NumberFormatException.
 */
private fun getLocalTimeFromStringValue(value: String): LocalTime {
    val initialHour = value.substringBefore(':').toInt()
    val initialMinute = value.substringAfter(':').toInt()

    // Starts from the current time, so seconds and nanoseconds come from now; an hour above 23 or
    // a minute above 59 throws.
    return LocalTime
        .now()
        .withHour(initialHour)
        .withMinute(initialMinute)
}

/**
 * Pads each field to two digits and drops seconds, so 8:05:40 becomes "08:05".
 */
internal fun formatLocalTimeToStringValue(time: LocalTime): String {
    val hours = time.hour.toString().padStart(2, '0')
    val minutes = time.minute.toString().padStart(2, '0')
    return "$hours:$minutes"
}

@Composable
fun TimeOfDaySettingCard(
    title: String,
    description: String,
    value: String,
    onUpdate: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()

    val isSelectDialogOpen = remember { mutableStateOf(false) }

    if (isSelectDialogOpen.value) {
        // Reparsed from the current value on every recomposition while the dialog is open.
        val initialTime: LocalTime = getLocalTimeFromStringValue(value)

        val onDismiss: () -> Unit = remember(scope) {
            { scope.launch { isSelectDialogOpen.value = false } }
        }

        // Keyed on onUpdate so a new callback from the caller replaces the remembered lambda.
        val onConfirm: (LocalTime) -> Unit = remember(scope, onUpdate) {
            { newValue: LocalTime ->
                scope.launch {
                    isSelectDialogOpen.value = false
                    onUpdate(formatLocalTimeToStringValue(newValue))
                }
            }
        }

        LocalTimePickerDialog(
            initialValue = initialTime,
            onDismiss = onDismiss,
            onConfirm = onConfirm
        )
    }

    val onClick: () -> Unit = remember(scope) {
        { scope.launch { isSelectDialogOpen.value = true } }
    }

    SettingCard(
        title = title,
        description = description,
        onClick = onClick,
    ) {
        ValuePill(
            text = value,
        )
    }
}

@Preview
@Composable
private fun TimeOfDaySettingCardPreview() {
    RemoteClockingTheme {
        TimeOfDaySettingCard(
            title = "Time of Day",
            description = "The time of day when clock in or clock out is relevant",
            value = "08:00",
            onUpdate = {}
        )
    }
}
