/*
 * Wraps templateId in a confirm action and hands it to onAction.
 */
package com.quavalia.biometrics.presentation.face_template_manager

suspend fun confirmFaceRegister(onAction: suspend (FaceTemplateManagerAction) -> Unit, templateId: Long) {
    onAction(FaceTemplateManagerAction.ConfirmFaceRegister(templateId))
}
