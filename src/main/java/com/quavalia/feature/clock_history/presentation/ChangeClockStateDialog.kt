package com.quavalia.feature.clock_history.presentation

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.quavalia.core.domain.clock.ClockDirection

/**
 * Three-state options available in the state picker.
 */
val CLOCK_STATE_OPTIONS: List<ClockDirection> = listOf(
    ClockDirection.In,
    ClockDirection.Out,
    ClockDirection.Mark,
)

/**
 * Mark has no branch of its own, so it falls to the else case and shows the General label. Any
 * option added to CLOCK_STATE_OPTIONS without a branch here would be labelled General as well.
 */
fun ClockDirection?.labelRes(): Int = when (this) {
    ClockDirection.In -> R.string.clock_state_in
    ClockDirection.Out -> R.string.clock_state_out
    else -> R.string.clock_state_general // every other direction maps to "General"
}

/**
 * Change Clock State Dialog.
 *
 * A Material 3 [AlertDialog] hosting:
 * - A subtitle line shown at the top of the dialog body.
 * - A [RadioButton]-based picker showing the three UI-visible states (In/Out/General).
 * - A "Save" button (confirmButton) disabled unless [isSaveEnabled] is true.
 * - A "Dismiss" button (dismissButton).
 *
 * State is driven entirely by the caller.
 *
 * @param subtitle           Text shown at the top of the dialog body.
 * @param selectedState      Currently selected [ClockDirection].
 * @param isSaveEnabled      Whether the Save button is enabled.
 * @param onSelect           Called when the user taps a radio option.
 * @param onSave             Called when the user taps Save.
 * @param onDismiss          Called when the user dismisses without saving.
 */
@Composable
fun ChangeClockStateDialog(
    subtitle: String,
    selectedState: ClockDirection?,
    isSaveEnabled: Boolean,
    onSelect: (ClockDirection) -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Back presses and outside taps call onDismiss, just like the Dismiss button. Save only calls
    // onSave, so the caller must hide the dialog itself.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onSave,
                enabled = isSaveEnabled,
            ) { Text(text = stringResource(R.string.clock_state_edit_save)) }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
            ) { Text(text = stringResource(R.string.clock_state_edit_cancel)) }
        },
        title = {
            Text(text = stringResource(R.string.clock_state_edit_title))
        },
        text = {
            Column {
                // Kept outside the selectableGroup so the subtitle is not read as part of the
                // radio group.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // 3-state radio picker – RadioButton(selected=…, onClick=null) pattern
                Column(
                    modifier = Modifier.selectableGroup(),
                ) {
                    // List order is display order. If selectedState is not in CLOCK_STATE_OPTIONS,
                    // no row shows as selected, but Save still follows isSaveEnabled alone.
                    CLOCK_STATE_OPTIONS.forEach { option ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .defaultMinSize(minHeight = 48.dp)
                                .selectable(
                                    selected = option == selectedState,
                                    role = Role.RadioButton,
                                    onClick = { onSelect(option) },
                                ),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Its selected value must match the Row's selectable() so the drawn
                            // state and the accessibility state agree. With onClick null, the
                            // whole 48dp row is the single touch and focus target.
                            RadioButton(
                                selected = option == selectedState,
                                onClick = null, // click is handled by selectable() on the Row
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(
                                text = stringResource(option.labelRes()),
                            )
                        }
                    }
                }
            }
        },
    )
}
