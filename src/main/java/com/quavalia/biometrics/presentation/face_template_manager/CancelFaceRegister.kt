/*
 * Forwards a face-register cancel action to the given suspending handler.
 */
package com.quavalia.biometrics.presentation.face_template_manager

suspend fun cancelFaceRegister(onAction: suspend (FaceTemplateManagerAction) -> Unit) {
    onAction(FaceTemplateManagerAction.CancelFaceRegister)
}
