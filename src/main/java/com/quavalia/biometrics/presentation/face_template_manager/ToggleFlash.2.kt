package com.quavalia.biometrics.presentation.face_template_manager

/**
 * No on/off value is sent, so the receiver must flip whatever flash state it holds.
 */
suspend fun toggleFlash(onAction: suspend (FaceTemplateManagerAction) -> Unit) {
    onAction(FaceTemplateManagerAction.ToggleFlash)
}
