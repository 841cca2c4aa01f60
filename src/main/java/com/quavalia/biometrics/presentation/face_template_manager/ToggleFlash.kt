package com.quavalia.biometrics.presentation.face_template_manager

/**
 * Suspends until onAction returns; this action carries no data of its own.
 * No on/off value is sent, so the receiver must flip whatever flash state it holds.
 */
suspend fun toggleFlash(onAction: suspend (FaceTemplateManagerAction) -> Unit) {
    onAction(FaceTemplateManagerAction.ToggleFlash)
}
