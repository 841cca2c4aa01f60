/*
 * Deletes a template by id through employeeAuthRepository, suspending until that call returns.
 */
package com.quavalia.biometrics.presentation.face_template_manager

internal suspend fun FaceTemplateManagerViewModel.deleteFaceTemplate(templateId: Long) {
    employeeAuthRepository.deleteTemplateById(templateId)
}
