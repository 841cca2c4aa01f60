package com.quavalia.feature.data_management.presentation.components

import androidx.compose.runtime.MutableState
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import kotlinx.coroutines.CoroutineScope

internal class EmployeeIdsUpdate(
    private val newSelection: List<String>,
    private val newState: MutableState<BiometricDataExportFilters>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Writes a copy of the held filters with the new employeeIds into the state, so readers
     * observe the change.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        newState.value = newState.value.copy(employeeIds = newSelection)
    }
}
