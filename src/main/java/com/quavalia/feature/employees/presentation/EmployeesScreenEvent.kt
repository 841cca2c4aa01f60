/*
 * Defines the one-off event sent when face identification matches an employee.
 */
package com.quavalia.feature.employees.presentation

import com.quavalia.core.domain.employee.Employee

sealed interface EmployeesScreenEvent {
    data class EmployeeIdentifiedByFace(val employee: Employee) : EmployeesScreenEvent
}
