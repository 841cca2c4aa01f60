/*
 * Stores the typed query locally, then passes it on as a search action.
 */
package com.quavalia.feature.employees.presentation

import androidx.compose.runtime.MutableState

suspend fun searchValueChanged(
    query: String,
    onAction: suspend (EmployeesScreenAction) -> Unit,
    currentSearchText: MutableState<String>
) {
    // Set before dispatch, so the text holds even if the handler throws.
    currentSearchText.value = query
    onAction(EmployeesScreenAction.OnSearchValueChanged(query))
}
