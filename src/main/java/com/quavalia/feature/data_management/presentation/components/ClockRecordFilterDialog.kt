/*
 * Shows the clock-record export filters in a modal bottom sheet. The caller owns the filter state,
 * the employee list and the device type. The sheet forwards them to ClockRecordExportFilters and
 * hands any applied state back through onApply. A dismiss request goes only to onDismiss, and the
 * sheet stays on screen for as long as the caller keeps composing it.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavalia.core.domain.device.DeviceType
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.feature.data_management.presentation.ClockRecordExportFilterState

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClockRecordFilterDialog(
    filterState: ClockRecordExportFilterState,
    availableEmployees: List<Employee>,
    deviceType: DeviceType,
    onDismiss: () -> Unit,
    onApply: (ClockRecordExportFilterState) -> Unit,
) {
    // Setting skipPartiallyExpanded to true removes the half-open state, so the filters appear
    // fully expanded as soon as the sheet opens.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
    ) {
        // onApply receives whatever ClockRecordExportFilters reports through onApply;
        // dismissing the sheet only calls onDismiss and applies nothing itself.
        ClockRecordExportFilters(
            modifier = Modifier
                .padding(horizontal = Spacing.medium)
                .padding(bottom = Spacing.medium),
            filterState = filterState,
            availableEmployees = availableEmployees,
            deviceType = deviceType,
            onApply = onApply,
        )
    }
}
