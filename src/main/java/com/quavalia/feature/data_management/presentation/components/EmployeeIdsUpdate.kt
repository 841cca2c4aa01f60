package com.quavalia.feature.data_management.presentation.components

import androidx.compose.runtime.MutableState
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import kotlinx.coroutines.CoroutineScope

internal class EmployeeIdsUpdate(
    private val newSelection: List<String>,
    private val newState: MutableState<BiometricDataExportFilters>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Same in-place write as the template update: employeeIds changes while the held filters
     * instance stays.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        newState.value.employeeIds = newSelection
    }
}
