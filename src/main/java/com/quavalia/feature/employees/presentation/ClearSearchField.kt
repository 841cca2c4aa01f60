/*
 * Clears the search by sending OnSearchValueChanged with an empty query string.
 */
package com.quavalia.feature.employees.presentation

suspend fun clearSearchField(onAction: suspend (EmployeesScreenAction) -> Unit) {
    onAction(EmployeesScreenAction.OnSearchValueChanged(""))
}
