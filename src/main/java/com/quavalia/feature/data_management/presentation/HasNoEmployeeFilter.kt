/*
 * Returns true when the clock record filter holds no employee ids, read from current view model
 * state.
 */
package com.quavalia.feature.data_management.presentation

import com.quavalia.core.domain.employee.Employee

internal fun DataManagementScreenViewModel.hasNoEmployeeFilter(
    employees: List<Employee>,
): Boolean {
    return mClockRecordFilters.value.employeeIds.isEmpty()
}
