/*
 * Shows the clock history filters inside a modal bottom sheet. The current filter state and the
 * employee list pass straight down to ClockHistoryFilters, and onApply is forwarded unchanged.
 * Applying does not close the sheet here. Only the sheet's dismiss request reaches onDismiss.
 */
package com.quavalia.feature.clock_history.presentation

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quavalia.core.domain.employee.Employee
import com.quavalia.core.presentation.designsystem.Spacing
import com.quavalia.feature.clock_history.presentation.components.ClockHistoryFilters

/**
 * Fully expanded bottom sheet hosting the clock history filters.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClockHistoryFilterDialog(
    filterState: ClockHistoryFilterState,
    availableEmployees: List<Employee>,
    onDismiss: () -> Unit,
    onApply: (ClockHistoryFilterState) -> Unit
) {
    // With skipPartiallyExpanded set to true, the sheet opens straight to full height and has no
    // half-open stop in between.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        // The two padding calls stack: medium spacing on the left and right, then medium spacing
        // below only, so the top edge gets none.
        ClockHistoryFilters(
            modifier = Modifier
                .padding(horizontal = Spacing.medium)
                .padding(bottom = Spacing.medium),
            filterState = filterState,
            availableEmployees = availableEmployees,
            onApply = onApply
        )
    }
}
