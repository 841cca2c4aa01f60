/*
 * A developer bottom sheet collects settings for generating demo clock records: a record count, a
 * from/to date-time range and a time id to exclude. GenerateClockDataDialog supplies the sheet and
 * title, and GenerateClockDataDialogContent keeps a private editable copy of the incoming state.
 * Each edit replaces that copy, and only the Generate Records button passes it out through
 * onApply. The caller's state, not the copy, drives isGenerating and progress, which disable the
 * text fields and the button and show a percentage while generation runs.
 */
package co.melvalor.feature.dev_menu.presentation

import android.text.TextUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.LocalDateTimePicker
import com.quavalia.core.presentation.designsystem.components.RCActionButton

@Composable
fun GenerateClockDataDialog(
    state: GenerateClockDataState,
    onDismiss: () -> Unit,
    onApply: (GenerateClockDataState) -> Unit,
) {
    ModalBottomSheet(
        onDismiss,
        sheetState = rememberModalBottomSheetState(
            true
        )
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Generate Clock Records", style = MaterialTheme.typography.headlineMedium)
        }
        GenerateClockDataDialogContent(state, onApply)
    }
}

@Composable
internal fun GenerateClockDataDialogContent(
    state: GenerateClockDataState,
    onApply: (GenerateClockDataState) -> Unit,
) {
    // The copy is taken once, on first composition, because remember has no key, so later changes
    // to the state argument's fields do not reset what the user has typed. Only isGenerating and
    // progress are read live from state.
    var newFilterState by remember { mutableStateOf(state.copy()) }

    Column(
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        modifier = Modifier.fillMaxWidth()
    ) {
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            OutlinedTextField(
                value = newFilterState.totalRecords.toString(),
                onValueChange = {
                    if (it.trim().isNotEmpty()) {
                        // Input that trims to empty, or that contains a non-digit, is dropped, so
                        // the field keeps showing the last accepted number. For example, "12"
                        // edited to "12a" stays "12", and "0012" is stored as 12 and redisplayed
                        // as "12".
                        if (TextUtils.isDigitsOnly(it.trim())) {
                            newFilterState = newFilterState.copy(totalRecords = it.trim().toInt())
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isGenerating,
                label = { Text("Total number of records") },
                supportingText = { Text("Generate demo records") })
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("From", style = MaterialTheme.typography.labelLarge)
            // Each picker update replaces the whole copy through copy(), which keeps the other
            // edited fields.
            LocalDateTimePicker(
                newFilterState.from,
                onUpdate = { newFilterState = newFilterState.copy(from = it) })
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("To      ", style = MaterialTheme.typography.labelLarge)
            LocalDateTimePicker(newFilterState.to, onUpdate = { newFilterState = newFilterState.copy(to = it) })
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            OutlinedTextField(
                value = newFilterState.excludeTimeId,
                onValueChange = {
                    if (it.trim().isNotEmpty()) {
                        // Blank input is ignored, so once this field holds text it cannot be
                        // edited back to empty. A non-blank value is stored without surrounding
                        // whitespace.
                        newFilterState = newFilterState.copy(excludeTimeId = it.trim())
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.isGenerating,
                label = { Text("Exclude Time Id") },
                supportingText = { Text("Exclude from generation") })
        }
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            RCActionButton(
                onClick = { onApply(newFilterState) },
                isLoading = state.isGenerating,
                text = "Generate Records",
                enabled = !state.isGenerating,
            )
        }
        if (state.isGenerating) {
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.fillMaxWidth()
            ) {
                // Progress is multiplied by 100 and treated as a fraction. A progress of 0.5 shows
                // as 50, formatted according to the number type, followed by "%".
                Text(
                    "${state.progress * 100}%",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}

@Preview(
    showBackground = true,
    showSystemUi = false,
    device = Devices.PIXEL_4
)
@Composable
private fun GenerateClockDataDialogContentPreview() {
    RemoteClockingTheme {
        // The preview uses a default state and a no-op apply callback, so it shows the idle,
        // editable form.
        GenerateClockDataDialogContent(GenerateClockDataState(), {})
    }
}
