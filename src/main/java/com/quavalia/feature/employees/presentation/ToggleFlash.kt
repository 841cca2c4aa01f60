/*
 * Sends the ToggleFlash action through the given suspending handler, then returns.
 */
package com.quavalia.feature.employees.presentation

suspend fun toggleFlash(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.ToggleFlash)
}
