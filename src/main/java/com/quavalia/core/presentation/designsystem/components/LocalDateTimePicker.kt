/*
 * Shows a date-time as two tappable segments, the date on the left and the time on the right, and
 * each segment opens its own picker dialog. The composable keeps only the two open flags. The
 * shown value always comes from initialValue, so a picked date or time goes out through onUpdate
 * and appears only once the caller passes the new value back in. A date pick keeps the existing
 * time, and a time pick keeps the existing date.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.quavalia.core.domain.RCDateFormatter
import com.quavalia.core.domain.RCTimeFormatter
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing

import java.time.LocalDateTime

@Composable
fun LocalDateTimePicker(
    initialValue: LocalDateTime,
    onUpdate: (LocalDateTime) -> Unit,
    modifier: Modifier = Modifier
) {
    // These flags are remembered across recompositions. Each one is set only by a tap on its
    // segment and cleared by dismissing or confirming its dialog.
    var isDateSelectorOpen by remember { mutableStateOf(false) }
    var isTimeSelectorOpen by remember { mutableStateOf(false) }

    if (isDateSelectorOpen) {
        val initialDate = initialValue.toLocalDate()
        LocalDatePickerDialog(
            initialValue = initialDate,
            onDismiss = {
                isDateSelectorOpen = false
            },
            onValueChanged = { newDate ->
                isDateSelectorOpen = false
                val replacedValue = initialValue.with(newDate)
                onUpdate(replacedValue)
            }
        )
    }

    if (isTimeSelectorOpen) {
        val initialTime = initialValue.toLocalTime()
        LocalTimePickerDialog(
            initialValue = initialTime,
            onDismiss = {
                isTimeSelectorOpen = false
            },
            onConfirm = { newTime ->
                isTimeSelectorOpen = false
                val replacedValue = initialValue.with(newTime)
                onUpdate(replacedValue)
            }
        )
    }

    // Clipping the row rounds the outer corners of both segment backgrounds together. The 1.dp
    // spacing leaves a thin gap between them.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(Spacing.medium)),
        horizontalArrangement = Arrangement.spacedBy(1.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // The clickable comes before background and padding, so the whole padded area responds to
        // taps. The weights 0.6 and 0.4 give the date 60% of the row width and the time 40%.
        Text(
            text = initialValue.toLocalDate().format(RCDateFormatter),
            modifier = Modifier
                .clickable(onClick = { isDateSelectorOpen = true })
                .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                .padding(Spacing.medium)
                .weight(0.6F),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )

        Text(
            text = initialValue.toLocalTime().format(RCTimeFormatter),
            modifier = Modifier
                .clickable(onClick = {
                    isTimeSelectorOpen = true
                })
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .padding(Spacing.medium)
                .weight(0.4F),
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
@Preview
private fun LocalDateTimePickerPreview() {
    RemoteClockingTheme {
        // now() makes the preview show the current moment each time it renders.
        LocalDateTimePicker(
            initialValue = LocalDateTime.now(),
            onUpdate = {}
        )
    }
}
