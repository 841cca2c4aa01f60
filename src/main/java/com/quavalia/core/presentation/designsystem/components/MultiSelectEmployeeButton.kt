/*
 * Shows a tonal button with the number of selected employee ids, and opens a bottom sheet where
 * the user edits that selection when the button is tapped. The button only tracks whether the
 * sheet is open. The sheet keeps its own working list of ids, seeded from the caller's list, and
 * hands it back only when Done is pressed. Dismissing the sheet throws the working list away, so
 * the caller's selection changes only through onSelectionChange.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.PreviewLightDark
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import compose.icons.FeatherIcons
import compose.icons.feathericons.UserCheck
import compose.icons.feathericons.UserMinus

@Composable
fun MultiSelectEmployeeButton(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit,
) {
    // Both Done and dismiss set this to false, which removes the sheet from composition. Its
    // remembered working list is then dropped and seeded again from currentSelection the next time
    // it opens.
    var dialogOpen by remember { mutableStateOf(false) }

    if (dialogOpen) {
        EmployeeMultiSelectDialog(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onSelectionChange = {
                dialogOpen = false
                onSelectionChange(it)
            },
            onDismiss = { dialogOpen = false },
        )
    }

    FilledTonalButton(
        colors =
            ButtonDefaults.filledTonalButtonColors().copy(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
            ),
        onClick = { dialogOpen = true },
    ) {
        // Counts the caller's ids, not matching employees, so listOf("1") shows "1 selected" even
        // if no available employee has id "1".
        Text(
            text = "${currentSelection.size} selected",
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

@Composable
fun EmployeeMultiSelectDialog(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Seeded only once, because remember has no key, so changes to currentSelection while the
    // sheet is open do not reach the working list.
    var newSelection by remember { mutableStateOf(currentSelection) }
    // Removes the id if it is present and appends it otherwise. For example, ["1","2"] toggled
    // with "2" becomes ["1"], and toggled with "3" becomes ["1","2","3"].
    val toggleEmployeeSelection =
        { id: String ->
            newSelection = if (newSelection.contains(id)) newSelection - id else newSelection + id
        }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.medium),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            // Replaces the working list with every available id, in list order, dropping any ids
            // that match no available employee.
            IconButton(
                onClick = { newSelection = availableEmployees.map { it.id } },
                content = { Icon(FeatherIcons.UserCheck, contentDescription = "Select all") },
            )
            IconButton(
                onClick = { newSelection = emptyList() },
                content = { Icon(FeatherIcons.UserMinus, contentDescription = "Select none") },
            )
            // This is the only path that reports the working list back. The caller's callback is
            // also what closes the sheet.
            TextButton(
                onClick = { onSelectionChange(newSelection) },
                content = { Text("Done") },
            )
        }

        LazyColumn {
            // The row click and the checkbox both call the same toggle, so tapping either one
            // flips the id exactly once.
            items(availableEmployees) { employee ->
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { toggleEmployeeSelection(employee.id) },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = newSelection.contains(employee.id),
                        onCheckedChange = { toggleEmployeeSelection(employee.id) },
                    )
                    Text(text = employee.name)
                }
            }
        }
    }
}

/**
 * Renders the sheet directly, with ids "1" and "2" preselected and callbacks that do nothing.
 */
@PreviewLightDark
@Composable
private fun EmployeeMultiSelectDialogPreview() {
    RemoteClockingTheme {
        Column {
            EmployeeMultiSelectDialog(
                availableEmployees = Employee.PREVIEW_LIST,
                currentSelection = listOf("1", "2"),
                onSelectionChange = { },
                onDismiss = { },
            )
        }
    }
}

/**
 * Renders the button with one id selected, so its label reads "1 selected".
 */
@PreviewLightDark
@Composable
private fun MultiSelectEmployeeButtonPreview() {
    RemoteClockingTheme {
        Column {
            MultiSelectEmployeeButton(
                availableEmployees = Employee.PREVIEW_LIST,
                currentSelection = listOf("1"),
                onSelectionChange = { },
            )
        }
    }
}
