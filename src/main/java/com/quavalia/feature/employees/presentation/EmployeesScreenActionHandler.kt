/*
 * Declares a private suspending handler that accepts any EmployeesScreenAction and does nothing
 * with it.
 */
package com.quavalia.feature.employees.presentation

private val employeesScreenActionHandler: suspend (action: EmployeesScreenAction) -> Unit = {
    action ->
    Unit
}
