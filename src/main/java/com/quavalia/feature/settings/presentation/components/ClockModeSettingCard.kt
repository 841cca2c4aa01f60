/*
 * Shows a settings card whose pill displays the current clock mode; tapping the card opens a modal
 * dialog with a single-choice list of the available modes. The choice is kept in the local draft
 * newMode and goes to onUpdate only on confirm, while dismissing just closes the dialog.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.clock.ClockMode
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.designsystem.components.SingleSelectClockModeList
import com.quavalia.core.presentation.designsystem.mappers.getTitle

import kotlinx.coroutines.launch

@Composable
fun ClockModeSettingCard(
    title: String,
    description: String,
    availableModes: List<ClockMode>,
    value: ClockMode,
    onUpdate: (mode: ClockMode) -> Unit
) {
    val scope = rememberCoroutineScope()
    var dialogOpen by remember { mutableStateOf(false) }
    // remember keeps only the first value it receives, which is why the effect below re-syncs the
    // draft.
    var newMode by remember { mutableStateOf(value) }
    // Reset the pending selection whenever the stored value changes
    LaunchedEffect(value) {
        newMode = value
    }

    SettingCard(
        title = title,
        description = description,
        onClick = { dialogOpen = true },
        interactionElement = { ValuePill(text = value.getTitle()) }
    )

    // Dismissing does not reset newMode, so reopening shows the last unconfirmed choice unless
    // value changed in between.
    if (dialogOpen) {
        ModalDialog(
            title = title,
            onDismissRequest = { scope.launch { dialogOpen = false } },
            confirmButton = {
                DialogConfirmButton(
                    onClick = {
                        scope.launch {
                            // The caller is notified before the dialog closes: with value A and B
                            // picked, confirm calls onUpdate(B), and if the caller then passes B
                            // back as value, the effect sets newMode to B.
                            onUpdate(newMode)
                            dialogOpen = false
                        }
                    }
                )
            },
            dismissButton = {
                DialogDismissButton(onClick = { scope.launch { dialogOpen = false } })
            },
            content = {
                SingleSelectClockModeList(
                    availableModes = availableModes,
                    currentSelection = newMode,
                    onSelectionChange = { mode -> newMode = mode },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun NumericUnitSettingCardPreview() {
    // The theme wraps no content, so this preview shows only an empty background.
    RemoteClockingTheme {

    }
}
