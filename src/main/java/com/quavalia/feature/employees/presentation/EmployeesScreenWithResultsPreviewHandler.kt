/*
 * Defines a private suspend function type whose invoke discards every EmployeesScreenAction
 * without doing anything.
 */
package com.quavalia.feature.employees.presentation

private class EmployeesScreenWithResultsPreviewHandler : suspend (EmployeesScreenAction) -> Unit {
    override suspend fun invoke(action: EmployeesScreenAction) {}
}
