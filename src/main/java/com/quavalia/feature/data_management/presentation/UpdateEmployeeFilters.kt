/*
 * Applies one employee selection to both the clock record and biometric data filters as a list of
 * ids; an empty selection leaves both employee filters empty.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.employee.Employee
import kotlinx.coroutines.flow.update

internal fun DataManagementScreenViewModel.updateEmployeeFilters(
    employees: List<Employee>,
)  {
    val employeeIds = employees.map { it.id }
    mClockRecordFilters.update { current -> current.copy(employeeIds = employeeIds) }
    mBiometricDataFilters.update { current -> current.copy(employeeIds = employeeIds) }
}
