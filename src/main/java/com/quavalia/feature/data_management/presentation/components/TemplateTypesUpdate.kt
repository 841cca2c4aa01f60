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
     * Writes into the filters object currently held; the MutableState keeps the same instance
     * rather than receiving a new value.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        newState.value.templateTypes = newSelection
    }
}
