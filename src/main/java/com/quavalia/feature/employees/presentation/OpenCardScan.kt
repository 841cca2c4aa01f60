/*
 * Sends the OpenCardScan action through the given suspending handler, then returns.
 */
package com.quavalia.feature.employees.presentation

suspend fun openCardScan(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.OpenCardScan)
}
