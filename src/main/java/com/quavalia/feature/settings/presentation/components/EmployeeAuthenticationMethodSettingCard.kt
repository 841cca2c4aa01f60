/*
 * Shows a setting card whose pill displays the caller's current authentication method, and opens a
 * modal dialog with a single-select list when the card is clicked. The list edits only a local
 * draft, newMode, which is handed to onUpdate only when the confirm button is pressed. The
 * confirm, dismiss and outside-dismiss paths all close the dialog. A LaunchedEffect keyed on value
 * copies each new value the caller passes into the draft.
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

import com.quavalia.core.domain.employee_auth.EmployeeAuthenticationMethod
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.components.DialogConfirmButton
import com.quavalia.core.presentation.designsystem.components.DialogDismissButton
import com.quavalia.core.presentation.designsystem.components.ModalDialog
import com.quavalia.core.presentation.designsystem.components.SingleSelectEmployeeAuthenticationMethodList
import com.quavalia.core.presentation.designsystem.mappers.getTitle

import kotlinx.coroutines.launch

/**
 * A setting card that displays a dialog for selecting an employee authentication method.
 *
 * @param title The title of the setting.
 * @param description The description of the setting.
 * @param availableMethods The list of available authentication methods to choose from.
 * @param value The currently selected authentication method.
 * @param onUpdate A callback function that is invoked when the user confirms a new selection.
 */
@Composable
fun EmployeeAuthenticationMethodSettingCard(
    title: String,
    description: String,
    availableMethods: List<EmployeeAuthenticationMethod>,
    value: EmployeeAuthenticationMethod,
    onUpdate: (EmployeeAuthenticationMethod) -> Unit,
) {
    // Each dialog callback below launches its state change or onUpdate call in this scope instead
    // of running it directly.
    val scope = rememberCoroutineScope()
    var dialogOpen by remember { mutableStateOf(false) }
    // Because this remember has no key, it keeps its first value across recompositions, so the
    // LaunchedEffect below is what moves the draft when value changes.
    var newMode by remember { mutableStateOf(value) }

    // Reset the pending selection whenever the current value changes.
    LaunchedEffect(value) {
        // For example, if the parent switches value from Nfc to Face after a confirm, the draft
        // becomes Face the next time the dialog opens.
        newMode = value
    }

    // The pill reads value, not newMode, so it changes only when the caller passes a new value.
    SettingCard(
        title = title,
        description = description,
        onClick = { dialogOpen = true },
        interactionElement = { ValuePill(text = value.getTitle()) },
    )
    // While dialogOpen is false, the dialog is not composed at all.
    if (dialogOpen) {
        ModalDialog(
            onDismissRequest = {
                scope.launch {
                    // Closing this way skips onUpdate, so the caller's value is left as it was.
                    dialogOpen = false
                }
            },
            title = title,
            confirmButton = {
                DialogConfirmButton(
                    onClick = {
                        scope.launch {
                            // onUpdate runs before the dialog closes, and it is the only place the
                            // draft leaves this composable.
                            onUpdate(newMode)
                            dialogOpen = false
                        }
                    },
                )
            },
            dismissButton = {
                DialogDismissButton(
                    onClick = {
                        scope.launch {
                            dialogOpen = false
                        }
                    },
                )
            },
        ) {
            // Taps in this list change only newMode; nothing reaches the caller until confirm.
            SingleSelectEmployeeAuthenticationMethodList(
                availableMethods = availableMethods,
                currentSelection = newMode,
                onSelectionChange = { newMode = it },
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Renders the card in the theme with Nfc selected out of two methods and a no-op onUpdate.
 */
@Composable
@Preview
private fun EmployeeAuthenticationMethodSettingCardPreview() {
    RemoteClockingTheme {
        EmployeeAuthenticationMethodSettingCard(
            title = "Employee authentication",
            description = "Valid authentication methods",
            availableMethods =
                listOf(
                    EmployeeAuthenticationMethod.Nfc,
                    EmployeeAuthenticationMethod.Face,
                ),
            value = EmployeeAuthenticationMethod.Nfc,
            onUpdate = {},
        )
    }
}
