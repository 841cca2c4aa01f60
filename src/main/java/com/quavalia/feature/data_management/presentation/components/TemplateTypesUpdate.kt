package com.quavalia.feature.data_management.presentation.components

import androidx.compose.runtime.MutableState
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import com.quavalia.feature.data_management.domain.BiometricDataExportFilters
import kotlinx.coroutines.CoroutineScope

internal class TemplateTypesUpdate(
    private val newSelection: List<AuthenticationTemplateType>,
    private val newState: MutableState<BiometricDataExportFilters>,
) : suspend CoroutineScope.() -> Unit {
    /**
     * Writes a copy of the held filters with the new templateTypes into the state, so readers
     * observe the change.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        newState.value = newState.value.copy(templateTypes = newSelection)
    }
}
