/*
 * Takes the first non-deleted template from each emitted list and stores it as faceTemplate. The
 * value is null when the list is empty or every template is deleted.
 */
package com.quavalia.biometrics.presentation.face_template_manager

import com.quavalia.core.domain.employee_auth.AuthenticationTemplate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class TemplatesCollector(private val viewModel: FaceTemplateManagerViewModel) :
    FlowCollector<List<AuthenticationTemplate>> {
    override suspend fun emit(value: List<AuthenticationTemplate>) {
        viewModel._state.update { state ->
            val newTemplate = value.firstOrNull { template: AuthenticationTemplate ->
                !template.isDeleted
            }

            // When the chosen template is unchanged, the existing state instance is returned
            // instead of a copy.
            if (state.faceTemplate != newTemplate) {
                state.copy(
                    faceTemplate = newTemplate,
                )
            } else {
                state
            }
        }
    }
}
