/*
 * Suspend lambda that adds one template type to the shared selection or removes it, then reports
 * the new list.
 */
package com.quavalia.feature.data_management.presentation.components

import androidx.compose.runtime.MutableState
import com.quavalia.core.domain.employee_auth.AuthenticationTemplateType
import kotlinx.coroutines.CoroutineScope

internal class TemplateTypeToggle(
    private val templateType: AuthenticationTemplateType,
    private val onSelectionChange: (List<AuthenticationTemplateType>) -> Unit,
    private val selection: MutableState<List<AuthenticationTemplateType>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (selection.value.contains(templateType)) {
            selection.value = selection.value - templateType
        } else {
            selection.value = selection.value + templateType
        }
        
        // This reads the value just written, so for a selection of [A], toggling B reports [A, B]
        // and toggling A from [A, B] reports [B].
        onSelectionChange(selection.value)
    }
}
