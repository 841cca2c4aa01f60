/*
 * Shows a bottom-sheet form for choosing which authentication template types and which employees a
 * biometric data export should cover. The public dialog hosts the sheet and passes the caller's
 * filters to BiometricDataFilters, which keeps an editable copy. TemplateTypeSelector and
 * EmployeeSelector report each change upward through callbacks, and each change replaces one field
 * of that copy. The edited filters reach the caller only when the confirm button passes them to
 * onApply; dismissing the sheet calls onDismiss and does not pass the edited copy on.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.core.presentation.designsystem.components.EmployeeMultiSelectDialog
import com.quavalia.core.presentation.designsystem.components.RCActionButton
import com.quavalia.core.presentation.ui.mappers.mapTemplateTypeToUiText
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import com.quavalia.feature.data_management.presentation.R

import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BiometricDataExportFilterDialog(
    availableEmployees: List<Employee>,
    availableTemplateTypes: List<AuthenticationTemplateType>,
    filterState: BiometricDataExportFilters,
    onDismiss: () -> Unit,
    onApply: (BiometricDataExportFilters) -> Unit,
) {
    // Skipping the partially expanded state makes the sheet open straight to full height, so both
    // selectors and the confirm button show at once.
    val modalSheetState =
        rememberModalBottomSheetState(
            skipPartiallyExpanded = true,
        )

    // Swiping down or tapping outside calls onDismiss. Applying does not close the sheet here, so
    // it leaves the screen only when the caller stops composing this dialog.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = modalSheetState,
    ) {
        BiometricDataFilters(
            availableTemplateTypes = availableTemplateTypes,
            availableEmployees = availableEmployees,
            filterState = filterState,
            onApply = onApply,
        )
    }
}

@Composable
private fun BiometricDataFilters(
    availableTemplateTypes: List<AuthenticationTemplateType>,
    availableEmployees: List<Employee>,
    filterState: BiometricDataExportFilters,
    onApply: (BiometricDataExportFilters) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // The copy is seeded once from filterState. Because remember has no key, a new filterState
    // from the caller does not reset edits while this stays composed.
    var newState by remember { mutableStateOf(filterState) }
    Column(
        modifier = Modifier.fillMaxWidth().padding(Spacing.medium),
        verticalArrangement = Arrangement.spacedBy(Spacing.large),
    ) {
        TemplateTypeSelector(
            availableTemplateTypes = availableTemplateTypes,
            selectedTemplateTypes = newState.templateTypes,
            onSelectionChange = {
                coroutineScope.launch {
                    // copy replaces only templateTypes and keeps the employee ids already chosen.
                    // The write runs inside a coroutine launched from the composition's scope.
                    newState = newState.copy(templateTypes = it)
                }
            },
        )

        EmployeeSelector(
            availableEmployees = availableEmployees,
            currentSelection = newState.employeeIds,
            onSelectionChange = {
                coroutineScope.launch {
                    // Same pattern as the template types: only employeeIds changes, and the chosen
                    // template types are kept.
                    newState = newState.copy(employeeIds = it)
                }
            },
        )

        // If nothing was edited, onApply gets a value equal to the filterState passed in.
        RCActionButton(
            text = stringResource(R.string.action_confirm_export),
            onClick = { onApply(newState) },
        )
    }
}

@Composable
private fun TemplateTypeSelector(
    availableTemplateTypes: List<AuthenticationTemplateType>,
    selectedTemplateTypes: List<AuthenticationTemplateType>,
    onSelectionChange: (List<AuthenticationTemplateType>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // This local list, not selectedTemplateTypes, drives the checkboxes after the first
    // composition. It stays in step with the parent because every toggle reports the whole updated
    // list.
    var newSelection by remember { mutableStateOf(selectedTemplateTypes) }
    Column {
        Text(
            stringResource(R.string.template_types),
            style = MaterialTheme.typography.labelLarge,
        )
        Column {
            availableTemplateTypes.forEach { templateType ->
                AuthenticationTemplateTypeItem(
                    templateType = templateType,
                    selected = newSelection.contains(templateType),
                    onClick = {
                        coroutineScope.launch {
                            // Toggle the clicked type and report the updated selection
                            newSelection =
                                if (newSelection.contains(templateType)) {
                                    // List minus removes only the first matching element. For
                                    // example, [A, B] minus A gives [B].
                                    newSelection - templateType
                                } else {
                                    // New types go on the end, so the list follows click order
                                    // rather than the order of availableTemplateTypes. For
                                    // example, with [B] selected, clicking A gives [B, A].
                                    newSelection + templateType
                                }
                            onSelectionChange(newSelection)
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun AuthenticationTemplateTypeItem(
    templateType: AuthenticationTemplateType,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.small),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.clickable(onClick = { onClick() }).fillMaxWidth(),
    ) {
        Checkbox(
            checked = selected,
            onCheckedChange = { onClick() },
        )
        Text(
            templateType.mapTemplateTypeToUiText().asString(),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun EmployeeSelector(
    availableEmployees: List<Employee>,
    currentSelection: List<String>,
    onSelectionChange: (List<String>) -> Unit,
) {
    val coroutineScope = rememberCoroutineScope()
    // The employee picker is shown only while this flag is true. Confirming clears the flag and
    // reports the new ids. Dismissing only clears the flag, so the parent keeps its earlier ids.
    var isDialogOpen by remember { mutableStateOf(false) }
    if (isDialogOpen) {
        // Passing currentSelection makes the picker open with the ids already in the parent's
        // state.
        EmployeeMultiSelectDialog(
            availableEmployees = availableEmployees,
            currentSelection = currentSelection,
            onConfirm = {
                isDialogOpen = false
                onSelectionChange(it)
            },
            onDismiss = { isDialogOpen = false },
        )
    }
    // Tapping anywhere on this row sets the flag, which opens the picker on the next composition.
    Row(
        horizontalArrangement = Arrangement.spacedBy(Spacing.medium),
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(Spacing.medium))
                .background(MaterialTheme.colorScheme.surfaceContainerHighest)
                .clickable(onClick = { coroutineScope.launch { isDialogOpen = true } }),
    ) {
        // A fixed 128 dp label cell keeps the count text starting at the same position whatever
        // the label length.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier =
                Modifier
                    .width(128.dp)
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .padding(Spacing.medium),
        ) {
            Text(
                "Employees",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        // Shows how many ids are in the parent's state. For example, three chosen ids shows "3
        // selected", and an empty list shows "0 selected".
        Text(
            "${currentSelection.size} selected",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
