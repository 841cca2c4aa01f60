/*
 * Sends the CancelFaceIdentify action through the given suspending handler, then returns.
 */
package com.quavalia.feature.employees.presentation

suspend fun cancelFaceIdentify(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.CancelFaceIdentify)
}
