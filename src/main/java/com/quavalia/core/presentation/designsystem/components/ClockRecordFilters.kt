/*
 * Edits a private draft of a ClockRecordFiltersState and passes it to onApply only when the
 * confirm button is pressed. The draft lives in remembered state. Each child control (the two
 * date-time pickers, MultiSelectClockModeList and EmployeeSelector) reads its slice of the draft
 * and replaces the whole draft with a copy through its callback. EmployeeSelector keeps its own
 * dialog-open flag, shows EmployeeMultiSelectDialog while it is set, and forwards only a confirmed
 * list. The caller sees no edits until apply.
 */
package com.quavalia.core.presentation.designsystem.components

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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.RemoteClockingTheme
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.models.ClockRecordFiltersState

import java.time.LocalDateTime

import kotlinx.coroutines.launch

@Composable
fun ClockRecordFilters(
    modifier: Modifier = Modifier,
    filterState: ClockRecordFiltersState,
    availableEmployees: List<Employee>,
    onApply: (ClockRecordFiltersState) -> Unit,
    confirmText: String = "Apply"
) {
    // remember has no keys, so the draft is copied from filterState once, on first composition. A
    // different filterState passed in later does not reset it while this composable stays in the
    // composition.
    var newFilterState: ClockRecordFiltersState by remember {
        mutableStateOf(filterState.copy())
    }

    // The scroll modifier comes first and the caller's modifier is chained after it. The caller's
    // modifier therefore applies to the scrolled content, not to the scroll container.
    Column(
        modifier = Modifier.verticalScroll(
            rememberScrollState()
        ).then(modifier),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(space = Spacing.medium),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(space = Spacing.small)
        ) {
            Text(
                text = "Date Range",
                style = MaterialTheme.typography.labelLarge,
            )

            // From Date/Time
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The label gets weight 0.15 and the picker gets 1 - 0.15 = 0.85. The weights sum
                // to 1, so the label takes 15% of the row width.
                val labelFraction = 0.15f

                Text(
                    modifier = Modifier.weight(weight = labelFraction),
                    text = "From",
                    style = MaterialTheme.typography.labelMedium,
                )
                // now() is only a base. with(LocalDate) replaces every date field and
                // with(LocalTime) replaces every time field, so fromDate D with fromTime 08:30
                // gives D at 08:30 whatever the current moment is. onUpdate splits the picked
                // value back into the two fields.
                LocalDateTimePicker(
                    initialValue = LocalDateTime
                        .now()
                        .with(newFilterState.fromDate)
                        .with(newFilterState.fromTime),
                    onUpdate = { newValue ->
                        newFilterState = newFilterState.copy(
                            fromDate = newValue.toLocalDate(),
                            fromTime = newValue.toLocalTime(),
                        )
                    },
                    modifier = Modifier.weight(
                        weight = 1 - labelFraction
                    ),
                )
            }

            //To Date/Time
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val labelFraction = 0.15f

                Text(
                    modifier = Modifier.weight(weight = labelFraction),
                    text = "To",
                    style = MaterialTheme.typography.labelMedium,
                )

                // Same merge and split as the From picker, applied to the To pair. Nothing here
                // compares To against From.
                LocalDateTimePicker(
                    initialValue = LocalDateTime
                        .now()
                        .with(newFilterState.toDate)
                        .with(newFilterState.toTime),
                    onUpdate = { newValue ->
                        newFilterState = newFilterState.copy(
                            toDate = newValue.toLocalDate(),
                            toTime = newValue.toLocalTime(),
                        )
                    },
                    modifier = Modifier.weight(
                        weight = 1 - labelFraction
                    ),
                )
            }
        }

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Record Types",
                style = MaterialTheme.typography.labelLarge,
            )
            // The callback's list replaces clockModes as a whole rather than being merged into the
            // old one.
            MultiSelectClockModeList(
                currentSelection = newFilterState.clockModes,
                onSelectionChange = { newSelection ->
                    newFilterState = newFilterState.copy(
                        clockModes = newSelection,
                    )
                }
            )
        }

        // EmployeeSelector emits a Column and a Row with no wrapper. Here they become two separate
        // children of the outer Column, spaced Spacing.medium apart.
        EmployeeSelector(
            availableEmployees = availableEmployees,
            currentSelection = newFilterState.employeeIds,
            onSelectionChange = { newEmployeeIds ->
                newFilterState = newFilterState.copy(
                    employeeIds = newEmployeeIds,
                )
            },
        )

        // The outer Column also puts Spacing.medium on each side of this spacer. The gap above the
        // button is therefore medium + small + medium.
        Spacer(modifier = Modifier.size(size = Spacing.small))

        // The current draft is passed as it stands and is not reset afterwards, so later edits
        // continue from it.
        RCActionButton(
            text = confirmText,
            onClick = {
                onApply(newFilterState)
            },
        )
    }
}

/**
 * Shows how many employee ids are selected and opens a multi-select dialog on tap. It reports a
 * new list only when the dialog is confirmed.
 */
@Composable
private fun EmployeeSelector(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Held in remember, so the open flag survives recomposition but stays local to this selector.
    var isDialogOpen by remember {
        mutableStateOf(value = false)
    }

    // The dialog is composed only while the flag is true. Confirm closes it and then forwards the
    // selection. Dismiss closes it without calling onSelectionChange, so the caller's selection is
    // unchanged.
    if (isDialogOpen) {
        EmployeeMultiSelectDialog(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onConfirm = { newSelection ->
                isDialogOpen = false
                onSelectionChange(newSelection)
            },
            onDismiss = {
                isDialogOpen = false
            }
        )
    }

    // Input panel
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(
            space = Spacing.small,
        ),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "Employees",
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }

    // clip comes before clickable and background, so both the ripple and the fill follow the
    // rounded shape. padding comes last, so the inset area is still part of the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape = RoundedCornerShape(size = Spacing.medium))
            .clickable(
                onClick = {
                    scope.launch { isDialogOpen = true }
                },
            )
            .background(color = MaterialTheme.colorScheme.surfaceContainerHigh)
            .padding(all = Spacing.medium),
        horizontalArrangement = Arrangement.spacedBy(space = (+1).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Counts list entries as given, so three ids show "3 selected" and an empty list shows "0
        // selected".
        Text(
            text = "${currentSelection.size} selected",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}


@Preview
@Composable
private fun ClockRecordFiltersPreview() {
    RemoteClockingTheme {
    }
}
