/*
 * Sealed set of two verification outcomes, each a singleton data object.
 */
package com.quavalia.biometrics.presentation.face_template_manager

sealed interface FaceTemplateManagerEvent {
    data object OnVerificationSuccess : FaceTemplateManagerEvent
    data object OnVerificationFailure : FaceTemplateManagerEvent
}
