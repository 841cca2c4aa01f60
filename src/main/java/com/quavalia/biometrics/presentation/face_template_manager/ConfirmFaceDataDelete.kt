/*
 * Sends a delete confirmation tagged with the current face template's id.
 */
package com.quavalia.biometrics.presentation.face_template_manager

suspend fun confirmFaceDataDelete(
    onAction: suspend (FaceTemplateManagerAction) -> Unit,
    state: FaceTemplateManagerState,
) {
    // Requires a non-null faceTemplate; otherwise !! throws before onAction is called.
    onAction(FaceTemplateManagerAction.ConfirmFaceDataDelete(state.faceTemplate!!.id))
}
