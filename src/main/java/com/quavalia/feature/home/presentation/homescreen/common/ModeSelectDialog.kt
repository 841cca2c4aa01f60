/*
 * Shows a modal dialog with one button for each of four clock modes found in availableClockModes,
 * marking the one equal to currentMode as selected. Button choices go to onModeSelected, and a
 * dismiss request goes to onDismiss. The dialog stays on screen only while the caller keeps
 * composing it.
 */
package com.quavalia.feature.home.presentation.homescreen.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.Spacing

@Composable
fun ModeSelectDialog(
    availableClockModes: List<ClockMode>,
    currentMode: ClockMode,
    onDismiss: () -> Unit,
    onModeSelected: (ClockMode) -> Unit
) {
    // With default dialog properties, onDismissRequest fires on a back press or a tap outside the
    // surface.
    Dialog(onDismissRequest = onDismiss) {
        // Spacing.medium sets both the corner radius here and the inner padding and item gap of
        // the column below.
        Surface(shape = RoundedCornerShape(Spacing.medium)) {
            Column(
                modifier = Modifier.padding(Spacing.medium),
                verticalArrangement = Arrangement.spacedBy(Spacing.medium),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Select Mode", style = MaterialTheme.typography.headlineMedium)
                // Buttons follow this fixed order, whatever order the list has. A repeated entry
                // still gives one button, and an empty list leaves only the heading.
                if (availableClockModes.contains(ClockMode.TimeAttendance)) {
                    ModeSelectButton(
                        mode = ClockMode.TimeAttendance,
                        isSelected = currentMode == ClockMode.TimeAttendance,
                        onModeSelected
                    )
                }
                if (availableClockModes.contains(ClockMode.Piecework)) {
                    ModeSelectButton(
                        mode = ClockMode.Piecework,
                        isSelected = currentMode == ClockMode.Piecework,
                        onModeSelected
                    )
                }
                if (availableClockModes.contains(ClockMode.Weighing)) {
                    ModeSelectButton(
                        mode = ClockMode.Weighing,
                        isSelected = currentMode == ClockMode.Weighing,
                        onModeSelected
                    )
                }
                // Each isSelected is a separate equality check, so if currentMode is not among the
                // listed modes, no button shows as selected.
                if (availableClockModes.contains(ClockMode.JobCosting)) {
                    ModeSelectButton(
                        mode = ClockMode.JobCosting,
                        isSelected = currentMode == ClockMode.JobCosting,
                        onModeSelected
                    )
                }
            }
        }
    }
}
