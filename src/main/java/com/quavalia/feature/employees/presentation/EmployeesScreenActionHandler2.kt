/*
 * Declares a second private suspending handler that takes any EmployeesScreenAction and simply
 * returns Unit.
 */
package com.quavalia.feature.employees.presentation

private val employeesScreenActionHandler2: suspend (action: EmployeesScreenAction) -> Unit = {
    action ->
    Unit
}
