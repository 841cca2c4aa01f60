/*
 * Shows a setting as a clickable card whose pill displays the current value and unit, and edits it
 * in a modal dialog. The dialog edits a local draft, newValue, seeded from value. Confirming
 * passes the draft to onUpdate and closes the dialog, while dismissing only closes it. The caller
 * owns the stored value, so the pill changes only when it recomposes with a new value.
 */
package com.quavalia.feature.settings.presentation.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.tooling.preview.Devices.PIXEL
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.IntegerInputField
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import kotlinx.coroutines.launch

@Composable
fun IntegerSettingCard(
    title: String,
    description: String,
    unit: String,
    value: Int,
    onUpdate: (Int) -> Unit,
) {
    // dialog
    val scope = rememberCoroutineScope()
    var dialogOpen by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // The draft is kept apart from value so typing leaves the setting untouched until confirm;
    // remember has no key, so only the effect below refreshes it.
    var newValue by remember { mutableIntStateOf(value) }

    // Keyed on value, so an outside change, e.g. 5 to 10, overwrites the draft; a dismissed edit
    // stays until then.
    LaunchedEffect(value) {
        newValue = value
    }

    SettingCard(
        title = title,
        description = description,
        onClick = { dialogOpen = true },
    ) {
        ValuePill("$value $unit")
    }

    if (dialogOpen) {
        ModalDialog(
            title = title,
            onDismissRequest = { scope.launch { dialogOpen = false } },
            confirmButton = {
                DialogConfirmButton(
                    onClick = {
                        scope.launch {
                            onUpdate(newValue)
                            dialogOpen = false
                        }
                    },
                )
            },
            dismissButton = {
                DialogDismissButton(
                    onClick = { scope.launch { dialogOpen = false } },
                )
            },
        ) {
            // Runs on each opening, because the dialog content enters composition anew, and moves
            // focus to the field.
            LaunchedEffect(true) {
                focusRequester.requestFocus()
            }
            IntegerInputField(
                value = newValue,
                modifier = Modifier.focusRequester(focusRequester),
                onValueChanged = { newValue = (it ?: 0) },
            )
        }
    }
}

@Preview(device = PIXEL)
@Composable
private fun NumericUnitSettingCardPreview() {
    RemoteClockingTheme { Box(Modifier.padding(8.dp)) {} }
}
