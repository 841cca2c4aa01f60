/*
 * Renders a scrollable form for choosing which clock records to export and passes the edited
 * filter back through onApply. ClockRecordExportFilters copies the incoming filterState into one
 * local state holder. Every control replaces that holder with a modified copy, and nothing reaches
 * the caller until the confirm button sends the current copy to onApply. RadioRow draws each scope
 * option, and EmployeeSelector shows how many employee ids are picked and opens a multi-select
 * dialog to change them. On Standalone devices the record scope section is hidden and the scope is
 * set to RecordScope.All.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.EmployeeMultiSelectDialog
import com.quavalia.core.presentation.designsystem.components.LocalDateTimePicker
import com.quavalia.core.presentation.designsystem.components.MultiSelectClockModeList
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.feature.data_management.presentation.ClockRecordExportFilterState
import com.quavalia.feature.data_management.presentation.EmployeeScope
import com.quavalia.feature.data_management.presentation.R
import com.quavalia.feature.data_management.presentation.RecordScope
import java.time.LocalDateTime
import kotlinx.coroutines.launch

@Composable
fun ClockRecordExportFilters(
    modifier: Modifier = Modifier,
    filterState: ClockRecordExportFilterState,
    availableEmployees: List<Employee>,
    deviceType: DeviceType,
    onApply: (ClockRecordExportFilterState) -> Unit,
) {
    // This flag does two jobs: it hides the record scope section, and it decides whether the
    // seeded state keeps the caller's scope or is reset to All.
    val showRecordScope = deviceType != DeviceType.Standalone

    // Standalone devices offer no record scope choice, so all records are exported.
    val newFilterState = remember {
        // remember has no keys, so the state is seeded from filterState and deviceType only on
        // first composition. A different filterState passed in later is ignored while this
        // composable stays in composition.
        mutableStateOf(filterState.let {
            if (showRecordScope) it else it.copy(recordScope = RecordScope.All)
        })
    }

    // The caller's modifier is chained after verticalScroll. Anything it adds, such as padding,
    // therefore applies to the scrolled content rather than outside the scroll container.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .then(modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.small),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Date Range",
                style = MaterialTheme.typography.labelLarge,
            )
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "From",
                    modifier = Modifier.weight(.15f),
                    style = MaterialTheme.typography.labelMedium
                )
                // Both the date and the time of now() are replaced, so the clock contributes
                // nothing and the value equals fromDate at fromTime. For example, a stored date D
                // with time 08:30 shows D 08:30 whenever the form is opened. The callback splits
                // the picked value back into the two separate fields.
                LocalDateTimePicker(
                    LocalDateTime.now()
                        .with(newFilterState.value.fromDate)
                        .with(newFilterState.value.fromTime),
                    { newValue ->
                        newFilterState.value = newFilterState.value.copy(
                            fromDate = newValue.toLocalDate(),
                            fromTime = newValue.toLocalTime()
                        )
                    },
                    modifier = Modifier.weight(.85f)
                )
            }

            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "To",
                    modifier = Modifier.weight(.15f),
                    style = MaterialTheme.typography.labelMedium
                )
                // Mirrors the From row for toDate and toTime. The two bounds are edited
                // independently of each other.
                LocalDateTimePicker(
                    LocalDateTime.now()
                        .with(newFilterState.value.toDate)
                        .with(newFilterState.value.toTime),
                    { newValue ->
                        newFilterState.value = newFilterState.value.copy(
                            toDate = newValue.toLocalDate(),
                            toTime = newValue.toLocalTime()
                        )
                    },
                    modifier = Modifier.weight(.85f)
                )
            }
        }

        // When hidden, recordScope keeps the All value forced at seeding, and no control here can
        // change it.
        if (showRecordScope) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.label_records),
                    style = MaterialTheme.typography.labelLarge,
                )
                // Each option is selected by comparing it with the stored scope, so clicking one
                // option deselects the other without any extra bookkeeping.
                RadioRow(
                    label = stringResource(R.string.option_records_all),
                    selected = newFilterState.value.recordScope == RecordScope.All,
                    onClick = {
                        newFilterState.value = newFilterState.value.copy(recordScope = RecordScope.All)
                    }
                )
                RadioRow(
                    label = stringResource(R.string.option_records_unsynchronized),
                    selected = newFilterState.value.recordScope == RecordScope.Unsynchronized,
                    onClick = {
                        newFilterState.value =
                            newFilterState.value.copy(recordScope = RecordScope.Unsynchronized)
                    }
                )
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                "Record Types",
                style = MaterialTheme.typography.labelLarge,
            )
            // The list hands back the whole new selection, which replaces clockModes instead of
            // being merged into it.
            MultiSelectClockModeList(
                newFilterState.value.clockModes,
                onSelectionChange = { newSelection ->
                    newFilterState.value = newFilterState.value.copy(
                        clockModes = newSelection
                    )
                }
            )
        }
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.label_employees),
                style = MaterialTheme.typography.labelLarge,
            )
            RadioRow(
                label = stringResource(R.string.option_employees_all),
                selected = newFilterState.value.employeeScope == EmployeeScope.All,
                onClick = {
                    newFilterState.value = newFilterState.value.copy(employeeScope = EmployeeScope.All)
                }
            )
            RadioRow(
                label = stringResource(R.string.option_employees_selected),
                selected = newFilterState.value.employeeScope == EmployeeScope.Selected,
                onClick = {
                    newFilterState.value =
                        newFilterState.value.copy(employeeScope = EmployeeScope.Selected)
                }
            )
            // Switching back to All only hides the picker and keeps employeeIds in state. The
            // earlier picks therefore reappear if Selected is chosen again, and they are still
            // included in what onApply receives.
            if (newFilterState.value.employeeScope == EmployeeScope.Selected) {
                Spacer(Modifier.size(Spacing.small))
                EmployeeSelector(
                    availableEmployees = availableEmployees,
                    currentSelection = newFilterState.value.employeeIds,
                    onSelectionChange = { newEmployeeIds ->
                        newFilterState.value = newFilterState.value.copy(employeeIds = newEmployeeIds)
                    }
                )
            }
        }
        Spacer(Modifier.size(Spacing.small))
        // onApply gets the current snapshot of the local state. The form is not reset afterwards,
        // so pressing the button again sends the same filter.
        RCActionButton(
            text = stringResource(R.string.action_confirm_export),
            onClick = {
                onApply(newFilterState.value)
            }
        )
    }
}

/**
 * Both the row and the RadioButton call the same onClick, so tapping either the label or the
 * circle selects the option.
 */
@Composable
private fun RadioRow(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.clickable(onClick = onClick).fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Shows the number of selected employee ids in a rounded, clickable box and opens
 * EmployeeMultiSelectDialog when the box is tapped. The dialog's visibility lives only in this
 * composable, while the selection itself is owned by the caller and changes only through
 * onSelectionChange. Confirming closes the dialog and forwards the new id list. Dismissing closes
 * it and leaves the selection unchanged. Because the flag is local, an open dialog closes if the
 * employee scope switches to All and this composable leaves composition.
 */
@Composable
private fun EmployeeSelector(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit,
) {
    val scope = rememberCoroutineScope()

    val isDialogOpen = remember { mutableStateOf(false) }

    if (isDialogOpen.value) {
        // The dialog starts from currentSelection each time it opens, so picks from an earlier
        // dismissed session are not kept.
        EmployeeMultiSelectDialog(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onConfirm = { newSelection ->
                isDialogOpen.value = false
                onSelectionChange(newSelection)
            },
            onDismiss = {
                isDialogOpen.value = false
            },
        )
    }

    return Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .clickable {
                // The flag is set inside a coroutine from rememberCoroutineScope. That scope is
                // cancelled when this composable leaves composition.
                scope.launch {
                    isDialogOpen.value = true
                }
            }
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label counts the ids in currentSelection without matching them against
        // availableEmployees. For example, three stored ids show "3 selected".
        Text(
            text = "${currentSelection.size} selected",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge
        )
    }
}
