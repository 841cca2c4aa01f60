/*
 * Sends OnSearchValueChanged with an empty query, the same action clearSearchField sends.
 */
package com.quavalia.feature.employees.presentation

suspend fun resetSearchField(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.OnSearchValueChanged(""))
}
