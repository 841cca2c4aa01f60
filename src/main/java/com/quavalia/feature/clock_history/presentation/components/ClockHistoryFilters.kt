/*
 * Shows a scrollable clock-history filter form with a date/time range, record types and employees.
 * All edits go into a local draft copied from the incoming filter state. Each picker replaces its
 * own fields through copy(). The caller sees nothing until the action button passes the draft to
 * onApply. EmployeeSelector keeps its own dialog-open flag and returns confirmed employee IDs,
 * which are written into the same draft.
 */
package com.quavalia.feature.clock_history.presentation.components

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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.EmployeeMultiSelectDialog
import com.quavalia.core.presentation.designsystem.components.LocalDateTimePicker
import com.quavalia.core.presentation.designsystem.components.MultiSelectClockModeList
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.feature.clock_history.presentation.ClockHistoryFilterState

import java.time.LocalDateTime

import kotlinx.coroutines.launch

@Composable
fun ClockHistoryFilters(
    modifier: Modifier = Modifier,
    filterState: ClockHistoryFilterState,
    availableEmployees: List<Employee>,
    onApply: (ClockHistoryFilterState) -> Unit,
    confirmText: String = "Apply",
) {
    // remember has no key, so the copy is made on first composition only. A different filterState
    // passed in later does not reset the draft; the form keeps its own edits while it stays in
    // composition.
    var newFilterState by remember {
        mutableStateOf(filterState.copy())
    }

    // Modifiers applied earlier wrap the later ones. Because the caller's modifier comes after
    // verticalScroll, its padding or sizing lands inside the scroll container.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .then(modifier),
        verticalArrangement = Arrangement.spacedBy(Spacing.medium),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Date Range Section
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Spacing.small)
        ) {
            Text(
                text = "Date Range",
                style = MaterialTheme.typography.labelLarge
            )

            // From Date/Time
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights give the label 15% of the row and the picker the other 85%. The "To"
                // row uses the same split so both pickers line up.
                Text(
                    text = "From",
                    modifier = Modifier.weight(0.15f),
                    style = MaterialTheme.typography.labelMedium
                )
                // with(LocalDate) replaces every date field and with(LocalTime) replaces every
                // time field. The current moment therefore contributes nothing, and the value is
                // exactly fromDate at fromTime. onUpdate splits the picked value back into those
                // two fields.
                LocalDateTimePicker(
                    initialValue = LocalDateTime.now()
                        .with(newFilterState.fromDate)
                        .with(newFilterState.fromTime),
                    onUpdate = {
                        newFilterState = newFilterState.copy(
                            fromDate = it.toLocalDate(),
                            fromTime = it.toLocalTime()
                        )
                    },
                    modifier = Modifier.weight(0.85f)
                )
            }

            // To Date/Time
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "To",
                    modifier = Modifier.weight(0.15f),
                    style = MaterialTheme.typography.labelMedium
                )
                // Built the same way as the "From" value. No check here keeps the end after the
                // start.
                LocalDateTimePicker(
                    initialValue = LocalDateTime.now()
                        .with(newFilterState.toDate)
                        .with(newFilterState.toTime),
                    onUpdate = {
                        newFilterState = newFilterState.copy(
                            toDate = it.toLocalDate(),
                            toTime = it.toLocalTime()
                        )
                    },
                    modifier = Modifier.weight(0.85f)
                )
            }
        }

        // Clock Modes Section
        Column {
            Text(
                text = "Record Types",
                style = MaterialTheme.typography.labelLarge
            )
            // The list hands back a whole new selection, which replaces clockModes in the draft
            // instead of being merged into it.
            MultiSelectClockModeList(
                currentSelection = newFilterState.clockModes,
                onSelectionChange = { newFilterState = newFilterState.copy(clockModes = it) }
            )
        }

        // Employees Section
        EmployeeSelector(
            availableEmployees = availableEmployees,
            currentSelection = newFilterState.employeeIds,
            onSelectionChange = { newFilterState = newFilterState.copy(employeeIds = it) }
        )

        // This adds a small gap on top of the parent's medium spacing, so the button sits further
        // from the employee box than the other sections sit from each other.
        Spacer(Modifier.size(Spacing.small))

        // This is the only place the draft leaves the form. Tapping again sends the current draft
        // again, and the draft is not reset after applying.
        RCActionButton(
            text = confirmText,
            onClick = {
                onApply(newFilterState)
            }
        )
    }
}

/**
 * Shows how many employee IDs are selected and opens a multi-select dialog on tap. Selections are
 * reported as ID strings, not Employee objects.
 */
@Composable
private fun EmployeeSelector(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    var isDialogOpen by remember { mutableStateOf(false) }

    // The dialog is composed only while the flag is true. onConfirm closes it first and then
    // reports the chosen IDs. onDismiss only closes it, so the previous selection stays.
    if (isDialogOpen) {
        EmployeeMultiSelectDialog(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onConfirm = {
                isDialogOpen = false
                onSelectionChange(it)
            },
            onDismiss = { isDialogOpen = false }
        )
    }

    // The Row below sits outside this Column. The header and the tappable box are therefore
    // separate children of the parent Column, spaced by its medium gap.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(Spacing.small)
    ) {
        Text(
            text = "Employees",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
    // clip comes before clickable and background, so both the ripple and the fill follow the
    // rounded shape. Padding comes last, so it is inside the tap area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.medium))
            .clickable { coroutineScope.launch { isDialogOpen = true } }
            .background(MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(Spacing.extraSmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This counts list entries as given, so an empty list shows "0 selected" and three IDs
        // show "3 selected".
        Text(
            text = "${currentSelection.size} selected",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
