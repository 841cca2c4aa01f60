/*
 * Sends the ToggleCameraDirection action through the given suspending handler, then returns.
 */
package com.quavalia.feature.employees.presentation

suspend fun toggleCameraDirection(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.ToggleCameraDirection)
}
