/*
 * This suspend lambda does the same as its clock counterpart: it sets the shared open flag to
 * true, and readers of the flag observe the change.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class OpenEmployeeSelectorDialog(
    private val isDialogOpen: MutableState<Boolean>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        isDialogOpen.value = true
    }
}
