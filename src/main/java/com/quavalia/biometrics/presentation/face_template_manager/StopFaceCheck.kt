/*
 * Delivers the argument-free StopFaceCheck action to onAction, suspending until the handler
 * completes.
 */
package com.quavalia.biometrics.presentation.face_template_manager

suspend fun stopFaceCheck(onAction: suspend (FaceTemplateManagerAction) -> Unit) {
    onAction(FaceTemplateManagerAction.StopFaceCheck)
}
