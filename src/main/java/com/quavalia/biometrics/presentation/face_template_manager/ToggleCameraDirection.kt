package com.quavalia.biometrics.presentation.face_template_manager

/**
 * Suspends until onAction returns; this action carries no data of its own.
 * The action names no target direction, so the handler must work it out from current state.
 */
suspend fun toggleCameraDirection(onAction: suspend (FaceTemplateManagerAction) -> Unit) {
    onAction(FaceTemplateManagerAction.ToggleCameraDirection)
}
