/*
 * Shows a full-height bottom sheet for picking employees by id, with checkboxes, select-all and
 * deselect-all buttons, and a Confirm button. The public composable owns only the sheet and its
 * dismissal. SheetContent keeps a working copy of the selection, seeded from currentSelection and
 * changed only through three remembered lambdas. It passes that copy out only from Confirm. The
 * preview feeds the dialog from a remembered list that each confirm replaces.
 */
package com.quavalia.core.presentation.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.tooling.preview.Preview

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.R
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.Person

import java.util.UUID

import kotlinx.coroutines.launch

/**
 * Bottom sheet for choosing employees by their id. Changes stay local until Confirm, which sends
 * the whole list to onConfirm. Dismissing the sheet calls onDismiss and never reports the
 * unconfirmed picks.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EmployeeMultiSelectDialog(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onConfirm: (List<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // skipPartiallyExpanded = true opens the sheet fully expanded, with no half-height stop.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // Confirm does not hide the sheet itself, so it stays open after a confirm until the
        // caller removes the dialog from composition, as the preview shows.
        SheetContent(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onConfirmSelection = onConfirm,
        )
    }
}

/**
 * Holds the in-sheet selection state and lays out the toolbar, the employee list or an empty
 * placeholder, and the Confirm button.
 */
@Composable
private fun SheetContent(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onConfirmSelection: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Because remember has no key, currentSelection is read only on first composition. Later
    // changes to it while the sheet stays composed are not picked up.
    var newSelection by remember { mutableStateOf(currentSelection) }
    // No remember key is needed because newSelection is a delegated state read at call time. A
    // present id is removed and a missing one is appended. For example, [a, c] toggling a gives
    // [c], then toggling b gives [c, b], so the order follows the taps.
    val toggleEmployeeSelection: (String) -> Unit =
        remember {
            { employeeId ->
                newSelection =
                    if (newSelection.contains(employeeId)) {
                        newSelection - employeeId
                    } else {
                        newSelection + employeeId
                    }
            }
        }
    // Keyed on availableEmployees so the ids come from the current list. It replaces the
    // selection, so seeded ids that are not in the list are dropped. For example, seed [x] with
    // employees a and b gives [a, b].
    val selectAll: () -> Unit =
        remember(availableEmployees) {
            {
                newSelection = availableEmployees.map { it.id }
            }
        }
    // Clears every id, including seeded ids that match no listed employee.
    val deselectAll: () -> Unit =
        remember {
            {
                newSelection = emptyList()
            }
        }
    Column(modifier = Modifier.padding(Spacing.medium)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // Both toolbar buttons only rewrite newSelection, and nothing is reported until
            // Confirm.
            IconButton(onClick = { scope.launch { selectAll() } }) {
                Icon(
                    imageVector = Icons.Default.Done,
                    contentDescription = "Select all",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }

            // Unlike the select-all icon, this one comes from a drawable resource in this module.
            IconButton(onClick = { scope.launch { deselectAll() } }) {
                Icon(
                    imageVector = ImageVector.vectorResource(R.drawable.pending),
                    contentDescription = "Deselect all",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }

        // The toolbar and Confirm stay visible even with no employees. A confirm here still sends
        // any seeded ids, so seed [x] sends [x].
        if (availableEmployees.isEmpty()) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(Spacing.large),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.large),
            ) {
                Icon(
                    imageVector = Person,
                    contentDescription = null,
                    modifier = Modifier.size(Spacing.extraLarge),
                    tint = MaterialTheme.colorScheme.secondary,
                )
                Text(
                    text = stringResource(R.string.no_employees),
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        } else {
            // weight(1f) gives the list the height left in the Column, which keeps Confirm below
            // it rather than pushed off by a long list.
            LazyColumn(
                modifier = Modifier.weight(1f),
            ) {
                // Items are addressed by index with no key. Each checkbox shows membership of the
                // employee's id in newSelection, not the item's position.
                items(availableEmployees.size) { index ->
                    val employee = availableEmployees[index]
                    // Tapping the row or the checkbox toggles the same id. onCheckedChange ignores
                    // the value it is given and toggles instead.
                    RCListItem(
                        headlineContent = {
                            Text(
                                text = "${employee.firstName} ${employee.lastName}",
                                style = MaterialTheme.typography.labelLarge,
                            )
                        },
                        trailingContent = {
                            Checkbox(
                                checked = newSelection.contains(employee.id),
                                onCheckedChange = { scope.launch { toggleEmployeeSelection(employee.id) } },
                            )
                        },
                        onClick = { scope.launch { toggleEmployeeSelection(employee.id) } },
                    )
                }
            }
        }

        // Sends newSelection as it stands, in seed-plus-tap order or, after select all, in list
        // order.
        RCActionButton(
            "Confirm",
            onClick = {
                onConfirmSelection(newSelection)
            },
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun EmployeeMultiSelectDialogPreview() {
    RemoteClockingTheme {
        val employees =
            listOf(
                Employee(id = UUID.randomUUID().toString(), rev = "", isActive = true, isAllowed = false, employeeNumber = 0, timeId = "", firstName = "John", lastName = "Doe", employeeGroupId = "", timeGroupId = "", jobDescriptionId = ""),
                Employee(id = UUID.randomUUID().toString(), rev = "", isActive = true, isAllowed = false, employeeNumber = 0, timeId = "", firstName = "Jane", lastName = "Smith", employeeGroupId = "", timeGroupId = "", jobDescriptionId = ""),
                Employee(id = UUID.randomUUID().toString(), rev = "", isActive = true, isAllowed = true, employeeNumber = 0, timeId = "", firstName = "Alice", lastName = "Jones", employeeGroupId = "", timeGroupId = "", jobDescriptionId = ""),
            )
        // The first and third employees start selected. Because onDismiss is empty, dismissing in
        // the preview leaves selectedIds unchanged.
        var selectedIds by remember { mutableStateOf(listOf(employees[0].id, employees[2].id)) }

        EmployeeMultiSelectDialog(
            availableEmployees = employees,
            currentSelection = selectedIds,
            onConfirm = { selectedIds = it },
            onDismiss = { },
        )
    }
}
