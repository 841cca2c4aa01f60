/*
 * Sends the StartFaceIdentify action through the given suspending handler, then returns.
 */
package com.quavalia.feature.employees.presentation

suspend fun startFaceIdentify(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.StartFaceIdentify)
}
